package elt.icd.gen.model;

/**
 * Anything a member, argument, constant or method return can have. The full names fall back to
 * the plain types, the boxed Java type to the Java type, and the kind questions to false.
 */
public interface Type
{
    String getJavaType();

    /**
     * The default returns the same name. A type whose Java type is primitive, such as int, must
     * override it to give the wrapper.
     */
    default String getJavaBoxedType()
    {
        return getJavaType();
    }

    String getCppType();

    String getPythonType();

    default String getJavaFullName()
    {
        return getJavaType();
    }

    default String getCppFullName()
    {
        return getCppType();
    }

    default String getPythonFullName()
    {
        return getPythonType();
    }

    /**
     * Composite types fold these values together with 31 * hash + part.
     */
    int typeHash();

    default boolean isLanguagePrimitive()
    {
        return false;
    }

    default boolean isPrimitive()
    {
        return false;
    }

    default boolean isArray()
    {
        return false;
    }

    /**
     * Union answers true.
     */
    default boolean isComplex()
    {
        return false;
    }

    default boolean isComplexArray()
    {
        return false;
    }
}
