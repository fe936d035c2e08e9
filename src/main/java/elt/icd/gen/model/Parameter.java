/*
 * A named, typed parameter, immutable once built.
 */
package elt.icd.gen.model;

import elt.icd.gen.util.MurmurHash3;

public class Parameter
{
    private final String name;
    private final Type type;

    public Parameter(String name, Type type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public Type getType()
    {
        return type;
    }

    public int typeHash()
    {
        // Computes 31 * h(name) + type.typeHash() with the same seed as Constant and Union; both
        // fields must be non-null.
        return 31 * MurmurHash3.murmurhash3_x86_32(name, 0, name.length(), 0xb854b7) + type.typeHash();
    }
}
