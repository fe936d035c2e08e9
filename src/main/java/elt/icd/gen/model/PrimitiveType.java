/*
 * Closed set of built-in scalar and string types, each holding its ICD spelling and its Java,
 * boxed Java and C++ mappings, with an empty Python mapping throughout. The twelve shared
 * constants register themselves in the values table by ordinal, and getPrimitiveType looks them up
 * by ICD spelling. Bounded strings are extra instances with the STRING ordinal and a nonzero
 * length, kept out of the table but equal to each other by ordinal and length.
 */
package elt.icd.gen.model;

import elt.icd.gen.ModelException;

/**
 * Established primitive types.
 * Each type has a
 * <br>.name() value in SCREAMING_SNAKE_CASE (values can be accessed with .values())
 * <br>.getIcdType() value in the ICD format
 * <br>.getJavaType() unboxed equivalent to the ICD primitive
 * <br>.getJavaBoxedType() boxed equivalent of the class
 * <br>.getMaxStringLength() maximum number of characters for a string field, 0 for non-strings
 */
public final class PrimitiveType implements Type
{
    /**
     * Indices into the values table and the typeHash of each type; the twelve constants below must
     * use them without gaps.
     */
    public static final int BOOLEAN_ORDINAL = 0;
    public static final int INT8_ORDINAL = 1;
    public static final int INT16_ORDINAL = 2;
    public static final int INT32_ORDINAL = 3;
    public static final int INT64_ORDINAL = 4;
    public static final int UINT8_ORDINAL = 5;
    public static final int UINT16_ORDINAL = 6;
    public static final int UINT32_ORDINAL = 7;
    public static final int UINT64_ORDINAL = 8;
    public static final int FLOAT_ORDINAL = 9;
    public static final int DOUBLE_ORDINAL = 10;
    public static final int STRING_ORDINAL = 11;
    /**
     * Declared before the constants so it exists when their constructors write into it; placed
     * below them, class initialization would fail with a NullPointerException.
     */
    private static final PrimitiveType[] values = new PrimitiveType[12];

    public static final PrimitiveType BOOLEAN = new PrimitiveType(BOOLEAN_ORDINAL,"BOOLEAN", "boolean","boolean", "Boolean", "bool", "");
    /**
     * INT8 and UINT8 share the Java type byte; likewise each unsigned type reuses the signed Java
     * type of the same width.
     */
    public static final PrimitiveType INT8 = new PrimitiveType(INT8_ORDINAL, "INT8", "int8_t","byte",  "Byte", "int8_t", "");
    public static final PrimitiveType INT16 = new PrimitiveType(INT16_ORDINAL,"INT16", "int16_t","short",  "Short", "int16_t", "");
    public static final PrimitiveType INT32 = new PrimitiveType(INT32_ORDINAL,"INT32", "int32_t","int",  "Integer", "int32_t", "");
    public static final PrimitiveType INT64 = new PrimitiveType(INT64_ORDINAL,"INT64", "int64_t","long", "Long", "int64_t", "");
    public static final PrimitiveType UINT8 = new PrimitiveType(UINT8_ORDINAL,"UINT8", "uint8_t","byte", "Byte", "uint8_t", "");
    public static final PrimitiveType UINT16 = new PrimitiveType(UINT16_ORDINAL,"UINT16", "uint16_t","short", "Short", "uint16_t", "");
    public static final PrimitiveType UINT32 = new PrimitiveType(UINT32_ORDINAL,"UINT32", "uint32_t","int", "Integer", "uint32_t", "");
    public static final PrimitiveType UINT64 = new PrimitiveType(UINT64_ORDINAL,"UINT64", "uint64_t","long", "Long", "uint64_t", "");
    public static final PrimitiveType FLOAT = new PrimitiveType(FLOAT_ORDINAL,"FLOAT", "float","float", "Float", "float", "");
    public static final PrimitiveType DOUBLE = new PrimitiveType(DOUBLE_ORDINAL,"DOUBLE", "double","double", "Double", "double", "");
    public static final PrimitiveType STRING = new PrimitiveType(STRING_ORDINAL,"STRING", "string","String", "String", "std::string", "");

    private final int ordinal;
    private final String name;
    private final String type;
    private final String javaType;
    private final String javaBoxedType;
    private final String cppType;
    private final String pythonType;
    private final int maxStringLength;

    /**
     * Only this constructor registers the instance in values, so a later constant with a reused
     * ordinal would replace the earlier one.
     */
    PrimitiveType(int ordinal, String name, String icdType, String javaType, String javaBoxedType, String cppType, String pythonType)
    {
        this(ordinal, name, icdType, javaType, javaBoxedType, cppType, pythonType, 0);
        values[ordinal] = this;
    }

    /**
     * Does not register in values, which keeps bounded strings out of values() and
     * getPrimitiveType(String).
     */
    PrimitiveType(int ordinal, String name, String icdType, String javaType, String javaBoxedType, String cppType, String pythonType, int maxStringLength)
    {

        this.ordinal = ordinal;
        this.name = name;
        this.type = icdType;
        this.javaType = javaType;
        this.javaBoxedType = javaBoxedType;
        this.cppType = cppType;
        this.pythonType = pythonType;
        this.maxStringLength = maxStringLength;
    }


    public String getIcdType()
    {
        return type;
    }

    @Override
    public String getJavaType()
    {
        return javaType;
    }

    @Override
    public String getJavaBoxedType()
    {
        return javaBoxedType;
    }

    @Override
    public String getCppType()
    {
        return cppType;
    }

    @Override
    public String getPythonType()
    {
        return pythonType;
    }

    public int getMaxStringLength()
    {
        return maxStringLength;
    }

    public static PrimitiveType getPrimitiveType(String type)
    {
        // Linear search by ICD spelling, e.g. "uint16_t" gives UINT16, while "String" or "int"
        // throw since the spellings are "string" and "int32_t".
        for(PrimitiveType e : PrimitiveType.values())
            if(type.equals(e.getIcdType()))
                return e;
        throw new ModelException("unknown type '"+type+"'");
    }

    public static PrimitiveType getPrimitiveType(String type, int strMaxLength)
    {
        if (!type.equals(STRING.getIcdType()))
        {
            throw new ModelException("Cannot create non-string primitive with length.");
        }
        // Length 0 returns the shared STRING; any other length, e.g. 64, builds a new instance
        // with ordinal 11 and maxStringLength 64 on every call.
        if (strMaxLength == STRING.getMaxStringLength())
        {
            return STRING;
        }
        return new PrimitiveType(STRING.ordinal(), STRING.name(), STRING.getIcdType(), STRING.getJavaType(),
                STRING.getJavaBoxedType(), STRING.getCppType(), STRING.getPythonType(), strMaxLength);
    }

    public int ordinal()
    {
        return ordinal;
    }
    
    public static PrimitiveType[] values()
    {
        return values;
    }
    
    public String name()
    {
        return name;
    }

    @Override
    public int typeHash()
    {
        // Ignores maxStringLength, so STRING and a 64-character string both give 11.
        return ordinal();
    }

    @Override
    public boolean isLanguagePrimitive()
    {
        // Also false for bounded strings, which share the STRING ordinal.
        return (ordinal() != STRING_ORDINAL);
    }

    @Override
    public boolean isPrimitive()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return name;
    }
    
    @Override
    public boolean equals(Object other)
    {
        // A String argument is compared with name(), so INT32.equals("INT32") is true.
        if (other instanceof PrimitiveType)
            return ordinal() == ((PrimitiveType)other).ordinal() && getMaxStringLength() == ((PrimitiveType)other).getMaxStringLength();
        else if (other instanceof String)
            return name().equals(other);
        return false;
            
    }

    @Override
    public int hashCode()
    {
        // Matches equals for PrimitiveType arguments: STRING gives 341, a 64-character string 405.
        return 31 * ordinal() + getMaxStringLength();
    }

}
