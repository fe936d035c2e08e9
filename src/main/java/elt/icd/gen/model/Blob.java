/*
 * Named model type for a binary blob, always mapped to the fixed Blob class of the elt.mal types
 * in Java and C++, with no Python mapping.
 */
package elt.icd.gen.model;

public class Blob extends BaseStandaloneType
{
    public Blob(Package pkg, String name)
    {
        super(pkg, name);
    }

    @Override
    public String getJavaType()
    {
        return "elt.mal.types.Blob";
    }

    @Override
    public String getCppType()
    {
        return "::elt::mal::types::Blob";
    }

    @Override
    public String getPythonType()
    {
        return null;
    }

    @Override
    public int typeHash()
    {
        // Constant hash, independent of name and package, so every Blob hashes alike.
        return 15;
    }

    @Override
    public boolean isComplex() {
        return true;
    }
}
