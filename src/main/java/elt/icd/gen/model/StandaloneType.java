/*
 * Named type placed in a package; by default its Java, C++ and Python type names are the bare
 * name, which Blob and Timestamp override.
 */
package elt.icd.gen.model;

public interface StandaloneType extends Type
{
    Package getPackage();

    /**
     * @return The name of the type
     */
    String getName();

    @Override
    default String getJavaType()
    {
        return getName();
    }

    @Override
    default String getCppType()
    {
        return getName();
    }

    @Override
    default String getPythonType()
    {
        return getName();
    }
}
