/*
 * Method model of an interface: a name, an ordered parameter list, a return type, an optional
 * thrown exception and a call style. typeHash chains the name hash, each parameter, the return
 * type, the call style and the exception when present, all with factor 31.
 */
package elt.icd.gen.model;

import elt.icd.gen.ModelException;
import elt.icd.gen.util.MurmurHash3;

import java.util.ArrayList;
import java.util.List;

public class Method
{
    public enum MethodType
    {
        TWOWAY,
        AMI;

        /**
         * Uses the ordinal, TWOWAY 0 and AMI 1, so reordering the constants changes every method
         * hash.
         */
        public int typeHash()
        {
            return ordinal();
        }
    }

    private final String name;
    private final List<Parameter> parameters = new ArrayList<>();
    private final Type returnType;
    private final Exception throwsEx;
    private final MethodType methodType;

    public Method(String name, Type returnType, Exception throwsEx, MethodType methodType)
    {
        this.name = name;
        this.returnType = returnType;
        this.throwsEx = throwsEx;
        this.methodType = methodType;
    }

    public String getName()
    {
        return name;
    }

    public List<Parameter> getParameters()
    {
        return parameters;
    }

    public void addParameter(Parameter parameter)
    {
        // Parameter names are compared case-sensitively, unlike method names in Interface.
        for(Parameter p : parameters)
            if(p.getName().equals(parameter.getName()))
                throw new ModelException("Duplicate parameter "+parameter.getName()+" of method "+getName());
        parameters.add(parameter);
    }

    public Type getReturnType()
    {
        return returnType;
    }

    public Exception getThrowsEx()
    {
        return throwsEx;
    }

    public MethodType getMethodType()
    {
        return methodType;
    }

    public int typeHash()
    {
        int hash = MurmurHash3.murmurhash3_x86_32(name, 0, name.length(), 0xb854b7);
        for (Parameter p : parameters)
            hash = 31 * hash + p.typeHash();
        // returnType is hashed unconditionally, so a method needs a non-null return type before
        // typeHash is called.
        hash = 31 * hash + returnType.typeHash();
        hash = 31 * hash + methodType.typeHash();
        if (throwsEx != null)
            hash = 31 * hash + throwsEx.typeHash();
        return hash;
    }
}
