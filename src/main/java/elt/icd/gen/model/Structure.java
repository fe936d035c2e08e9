/*
 * Record model type with ordered members and a separate list of key members, optionally derived
 * from a base structure. A derived structure starts with copies of the base's member and key
 * lists, so members added to the base afterwards are not seen, and typeHash covers inherited
 * members without hashing the base separately.
 */
package elt.icd.gen.model;

import elt.icd.gen.ModelException;
import elt.icd.gen.util.MurmurHash3;

import java.util.ArrayList;
import java.util.List;

public class Structure extends BaseStandaloneType
{
    private final List<Member> members = new ArrayList<>();
    private final List<Member> keys = new ArrayList<>();
    private final Structure baseType;
    /**
     * Starts false and is only switched on by enableTrace; nothing here turns it off.
     */
    private boolean trace = false;

    public Structure(Package pkg, String name)
    {
        super(pkg, name);
        baseType = null;
    }

    public Structure(Package pkg, String name, Structure baseType)
    {
        super(pkg, name);
        this.baseType = baseType;
        members.addAll(baseType.getMembers());
        keys.addAll(baseType.getKeys());
    }

    public Structure getBaseType()
    {
        return baseType;
    }

    public List<Member> getMembers()
    {
        return members;
    }

    public void addMember(Member member)
    {
        if(member.getType() == this)
            throw new ModelException("cyclic definition of '"+getCppFullName()+"' and member '" + member.getName() + "'");
        // The case-insensitive check also covers inherited members, so a derived structure cannot
        // reuse a base member name in any casing.
        for(Member m : members)
        {
            if(m.getName().equalsIgnoreCase(member.getName()))
                throw new ModelException("Duplicate member "+member.getName()+" (case-insensitive) of "+getCppFullName());
        }
        members.add(member);
        // Keys are kept in the order they were added, after any inherited keys.
        if(member.isKey())
            keys.add(member);
    }

    public List<Member> getKeys()
    {
        return keys;
    }

    @Override
    public int typeHash()
    {
        String str = getName();
        int hash = MurmurHash3.murmurhash3_x86_32(str, 0, str.length(), 0xb854b7);
        for(Member m : members)
            hash = 31 * hash + m.typeHash();
        return hash;
    }

    @Override
    public boolean isComplex() {
        return true;
    }

    public void enableTrace()
    {
        this.trace = true;
    }

    public boolean isTrace()
    {
        return trace;
    }
}
