/*
 * Named, typed field of a structure or exception, optionally flagged as a key or carrying a
 * discriminator value; the two options come from separate constructors and never combine. Its
 * typeHash mixes the name, the type's hash and both options.
 */
package elt.icd.gen.model;

import elt.icd.gen.ModelException;
import elt.icd.gen.util.MurmurHash3;

public class Member
{
    private final String name;
    private final Type type;
    private final boolean key;
    private final String discriminatorValue;

    public Member(String name, Type type)
    {
        this(name, type, false);
    }

    public Member(String name, Type type, boolean key)
    {
        this.name = name;
        this.type = type;
        // Keys are restricted to primitive and enum types; a key of a Structure type throws.
        if(key && !(type instanceof PrimitiveType) && !(type instanceof EnumType))
            throw new ModelException("["+name+"]: only primitives and enums can be keys");
        this.key = key;
        this.discriminatorValue = null;
    }

    public Member(String name, Type type, String discValue)
    {
        this.name = name;
        this.type = type;
        this.key = false;
        this.discriminatorValue = discValue;
    }

    public String getName()
    {
        return name;
    }

    public Type getType()
    {
        return type;
    }

    public boolean isKey()
    {
        return key;
    }

    public String getDiscriminatorValue()
    {
        return discriminatorValue;
    }

    /**
     * Delegates to the type, so Structure, Blob and Timestamp members count as nested.
     */
    public boolean isNested()
    {
        return getType().isComplex();
    }

    public int typeHash()
    {
        int hash = 31 * MurmurHash3.murmurhash3_x86_32(name, 0, name.length(), 0xb854b7) + type.typeHash();
        // Key members get their hash multiplied by 7, wrapping silently in int arithmetic.
        if(key)
            hash *= 7;
        if(discriminatorValue != null)
            hash = 31 * hash + MurmurHash3.murmurhash3_x86_32(discriminatorValue, 0, discriminatorValue.length(), 0xb854b7);
        return hash;
    }

}
