/*
 * Exception model type holding an ordered list of members whose hashes, together with the name's,
 * make up its typeHash.
 */
package elt.icd.gen.model;

import elt.icd.gen.ModelException;
import elt.icd.gen.util.MurmurHash3;

import java.util.ArrayList;
import java.util.List;

public class Exception extends BaseStandaloneType
{
    private final List<Member> members = new ArrayList<>();

    public Exception(Package pkg, String name)
    {
        super(pkg, name);
    }

    public List<Member> getMembers()
    {
        return members;
    }

    public void addMember(Member member)
    {
        // Only a direct self-reference is rejected; unlike Structure, member names are not checked
        // for duplicates.
        if(member.getType() == this)
            throw new ModelException("cyclic definition of '"+getCppFullName()+"' and member '" + member.getName() + "'");
        members.add(member);
    }

    @Override
    public int typeHash()
    {
        String str = getName();
        int hash = MurmurHash3.murmurhash3_x86_32(str, 0, str.length(), 0xb854b7);
        for(Member m : members)
            hash = 31 * hash + m.typeHash();
        return hash;
    }
}
