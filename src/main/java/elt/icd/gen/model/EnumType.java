/*
 * Enumeration model type that collects enumerator names in insertion order through addEnumerator,
 * which rejects duplicates and reserved words. Its typeHash folds in the type name and each
 * enumerator, so renaming or reordering enumerators changes the hash.
 */
package elt.icd.gen.model;

import elt.icd.gen.ModelException;
import elt.icd.gen.util.MurmurHash3;

import java.util.ArrayList;
import java.util.List;

public class EnumType extends BaseStandaloneType
{
    private final List<String> enums = new ArrayList<>();
    /**
     * Matched case-sensitively, so "none" is still accepted.
     */
    private final String[] forbiddenWords = {"None"};

    public EnumType(Package pkg, String name)
    {
        super(pkg, name);
    }

    public List<String> getEnums()
    {
        return enums;
    }

    public void addEnumerator(String name)
    {
        for(String e : enums)
            if(e.equals(name))
                throw new ModelException("Duplicate enumerator "+name+" of "+getCppFullName());
        for(String word : forbiddenWords)
        {
            if(name.equals(word))
                throw new ModelException("Word "+word+" is forbidden as an enumerator item");
        }
        enums.add(name);
    }

    @Override
    public int typeHash()
    {
        String str = getName();
        int hash = MurmurHash3.murmurhash3_x86_32(str, 0, str.length(), 0xb854b7);
        // Each enumerator is mixed in order with factor 31, using the same seed as the name.
        for (String e : enums)
            hash = 31 * hash + MurmurHash3.murmurhash3_x86_32(e, 0, e.length(), 0xb854b7);
        return hash;
    }

}
