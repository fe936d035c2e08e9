/*
 * Builds a union by adding members one at a time; the discriminator may be set at any point or
 * stay null.
 */
package elt.icd.gen.model;

import elt.icd.gen.ModelException;
import elt.icd.gen.util.MurmurHash3;

import java.util.ArrayList;
import java.util.List;

/**
 * Tagged union: a discriminator type and members that each carry their case value.
 */
public class Union extends BaseStandaloneType
{
    private final List<Member> members = new ArrayList<>();
    /**
     * Null until setDiscriminator is called; typeHash skips it while it is null.
     */
    private Type discriminator;

    public Union(Package pkg, String name)
    {
        super(pkg, name);
    }

    public Type getDiscriminator()
    {
        return discriminator;
    }

    public void setDiscriminator(Type discriminator)
    {
        this.discriminator = discriminator;
    }

    public List<Member> getMembers()
    {
        return members;
    }

    public void addMember(Member member)
    {
        // Linear scan that ignores case: after adding "mode", adding "Mode" throws ModelException
        // and leaves the list unchanged.
        for(Member m : members)
        {
            if(m.getName().equalsIgnoreCase(member.getName()))
                throw new ModelException("Duplicate member "+member.getName()+" (case-insensitive) of "+getCppFullName());
        }
        members.add(member);
    }

    @Override
    public int typeHash()
    {
        String str = getName();
        int hash = MurmurHash3.murmurhash3_x86_32(str, 0, str.length(), 0xb854b7);
        if(discriminator != null)
            hash = 31 * hash + discriminator.typeHash();
        // Members are folded in list order, so reordering them changes the hash.
        for(Member m : members)
            hash = 31 * hash + m.typeHash();
        return hash;
    }

    @Override
    public boolean isComplex()
    {
        // True whether or not any members were added.
        return true;
    }
}
