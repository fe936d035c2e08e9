/*
 * Reached only through INSTANCE, since the constructor is private; the kind questions keep their
 * false defaults.
 */
package elt.icd.gen.model;

/**
 * The return type of a method that returns nothing.
 */
public final class Void implements Type
{
    public static final Void INSTANCE = new Void();

    private Void()
    {
    }

    @Override
    public String getJavaType()
    {
        return "void";
    }

    @Override
    public String getCppType()
    {
        return "void";
    }

    @Override
    public String getPythonType()
    {
        return "None";
    }

    @Override
    public int typeHash()
    {
        // A fixed value, not a hash of any name.
        return 12;
    }
}
