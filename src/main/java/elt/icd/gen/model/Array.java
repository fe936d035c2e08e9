/*
 * Models a multi-dimensional array of one element type, checking the dimensions once in the
 * constructor and caching their product as the flat element count. Java maps it to a List of the
 * element's boxed type and C++ to a std::vector of the element's full name, so the shape survives
 * only in the model and its typeHash.
 */
package elt.icd.gen.model;

import elt.icd.gen.ModelException;

import java.util.Arrays;

public class Array implements Type
{
    private static final long MAX_UINT32 = (1L << 32) - 1;

    private final Type element;
    private final int[] dimensions;
    private final boolean fixedSize;
    private final long flatSize;


    public Array(Type element, int[] dimensions, boolean fixedSize)
    {
        this.element = element;
        for(int i = 0; i < dimensions.length; i++)
        {
            if(dimensions[i]<=0)
                throw new ModelException("zero or negative dimension: "+Arrays.toString(dimensions));
        }
        // Dimensions are multiplied as longs; for {3, 4, 5} the flat size is 60, and a product
        // above MAX_UINT32 is rejected.
        long size = dimensions[0];
        for(int i = 1; i < dimensions.length; i++)
            size = Math.multiplyExact(size, dimensions[i]);
        if(size > MAX_UINT32)
            throw new ModelException("flat array size > "+MAX_UINT32);
        this.flatSize = size;
        this.dimensions = dimensions;
        this.fixedSize = fixedSize;
    }

    public Type getElement()
    {
        return element;
    }

    public int[] getDimensions()
    {
        return dimensions;
    }

    public int getDimensionsSize()
    {
        return dimensions.length;
    }

    public long getFlatSize()
    {
        return flatSize;
    }

    public boolean isFixedSize()
    {
        return fixedSize;
    }

    @Override
    public String getJavaType()
    {
        return "java.util.List<" + element.getJavaBoxedType()+ ">";
    }

    @Override
    public String getCppType()
    {
        // Fixed-size arrays still map to a plain vector; the flat size, e.g. 60, appears only as a
        // trailing C++ comment.
        if(isFixedSize())
            return "std::vector<" + element.getCppFullName() + "> /*"+getFlatSize()+"*/";
        else
            return "std::vector<" + element.getCppFullName() + ">";
    }

    @Override
    public String getPythonType()
    {
        return null;
    }

    @Override
    public int typeHash()
    {
        // Shape and fixedness both enter the hash, so reordering dimensions changes it:
        // Arrays.hashCode gives 1026 for {2, 3} and 1056 for {3, 2}.
        return 31 * element.typeHash() + Arrays.hashCode(dimensions) + (fixedSize ? 7 : 0);
    }

    @Override
    public boolean isArray()
    {
        return true;
    }

    @Override
    public boolean isComplexArray()
    {
        return element.isComplex();
    }
}
