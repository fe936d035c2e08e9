/*
 * Interface model type holding its own and inherited methods in one list, plus the interfaces it
 * extends. addExtends copies a base's methods through addMethod, so inherited methods take part in
 * the case-insensitive name check and in typeHash, which hashes the methods but not the extends
 * list.
 */
package elt.icd.gen.model;

import elt.icd.gen.ModelException;
import elt.icd.gen.util.MurmurHash3;

import java.util.ArrayList;
import java.util.List;

public class Interface extends BaseStandaloneType
{
    private final List<Method> methods = new ArrayList<>();
    private final List<Interface> extendsIf = new ArrayList<>();

    public Interface(Package pkg, String name)
    {
        super(pkg, name);
    }

    public List<Method> getMethods()
    {
        return methods;
    }

    public void addMethod(Method method)
    {
        // Names are compared ignoring case, so getValue and GetValue collide.
        for(Method m : methods)
            if(m.getName().equalsIgnoreCase(method.getName()))
                throw new ModelException("Duplicate method "+method.getName()+" (case-insensitiv) of "+getCppFullName());
        methods.add(method);
    }

    public List<Interface> getExtendsIf()
    {
        return extendsIf;
    }

    public void addExtends(Interface baseInterface)
    {
        if(extendsIf.contains(baseInterface))
            throw new ModelException(getCppFullName()+" has duplicate extend for same interface type: "+baseInterface.getCppFullName());
        // Copies only the base's methods existing at this moment. Methods added to the base later
        // do not appear here. A method reached through two bases is copied once.
        for (Method m : baseInterface.getMethods())
            if (!methods.contains(m))
                addMethod(m);
        // The base is recorded only after all its methods were copied; a different Method object
        // with a clashing name makes addMethod throw first.
        extendsIf.add(baseInterface);
    }

    @Override
    public int typeHash()
    {
        String str = getName();
        int hash = MurmurHash3.murmurhash3_x86_32(str, 0, str.length(), 0xb854b7);
        for (Method m : methods)
            hash = 31 * hash + m.typeHash();
        return hash;
    }
}
