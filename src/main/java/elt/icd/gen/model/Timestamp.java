/*
 * Named model type for a timestamp, mapped to the fixed Timestamp class of the elt.mal types in
 * Java and C++, with no Python mapping.
 */
package elt.icd.gen.model;

public class Timestamp extends BaseStandaloneType
{
    public Timestamp(Package pkg, String name)
    {
        super(pkg, name);
    }


    @Override
    public String getJavaType()
    {
        return "elt.mal.types.Timestamp";
    }

    @Override
    public String getCppType()
    {
        return "::elt::mal::types::Timestamp";
    }

    @Override
    public String getPythonType()
    {
        return null;
    }

    @Override
    public int typeHash()
    {
        // Constant hash, independent of name and package.
        return 13;
    }

    @Override
    public boolean isComplex() {
        return true;
    }
}
