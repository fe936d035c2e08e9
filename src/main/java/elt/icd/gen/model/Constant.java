/*
 * Holds a constant of a package: its name, its type and its value text, all fixed at construction.
 */
package elt.icd.gen.model;

import elt.icd.gen.util.MurmurHash3;

public class Constant extends BaseStandaloneType
{
    private final Type type;
    private final String value;

    public Constant(Package pkg, String name, Type type, String value)
    {
        super(pkg, name);
        this.type = type;
        this.value = value;
    }

    public Type getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public int typeHash()
    {
        // Combines as 31 * (31 * h(name) + type.typeHash()) + h(value), where a null value adds 0;
        // the type must not be null.
        String str = getName();
        int hash = 31 * MurmurHash3.murmurhash3_x86_32(str, 0, str.length(), 0xb854b7) + type.typeHash();
        return 31 * hash + (value == null ? 0 : MurmurHash3.murmurhash3_x86_32(value, 0, value.length(), 0xb854b7));
    }
}
