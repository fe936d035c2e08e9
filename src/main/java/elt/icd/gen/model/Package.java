/*
 * Namespace model that maps names to its types and sub-packages in insertion order and forms a
 * tree whose root belongs to a Module. Sub-packages register with their parent through
 * BaseStandaloneType and roots with their module; getModule walks up to the root to reach it.
 * lookup resolves '::'-separated names relative to this package, handing names with a leading '::'
 * to the module.
 */
package elt.icd.gen.model;

import elt.icd.gen.ModelException;
import elt.icd.gen.util.MurmurHash3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Package extends BaseStandaloneType
{
    private final Module module;
    private final Map<String,StandaloneType> types = new LinkedHashMap<>();

    public Package(Module module, String name)
    {
        super(null, name);
        this.module = module;
        this.module.addPackage(this);
    }

    public Package(Package parent, String name)
    {
        super(parent, name);
        this.module = null;
    }

    public Map<String,StandaloneType> getTypes()
    {
        return types;
    }

    public void addType(StandaloneType type)
    {
        // putIfAbsent keeps the first definition and rejects any later one with the same name.
        if (types.putIfAbsent(type.getName(), type) != null)
            throw new ModelException("duplicate definition of '"+type.getName()+"' in package '"+getCppFullName()+"'!");
        // Fires only when the first entry is a non-package type; a package whose first entry was a
        // sub-package never becomes the content package here.
        if (types.size() == 1 && !(type instanceof Package)) // user types ignore empty packages
        {
            getModule().setContentPackage(this);
        }
    }

    @Override
    public int typeHash()
    {
        String str = getName();
        int hash = MurmurHash3.murmurhash3_x86_32(str, 0, str.length(), 0xb854b7);
        for (StandaloneType t : types.values())
            hash = 31 * hash + t.typeHash();
        return hash;
    }

    public Module getModule()
    {
        Package p=getPackage();
        if(p!=null)
            return p.getModule();
        else
            return module;
    }

    public List<Package> getParentPackages(boolean innermostFirst)
    {
        List<Package> packages = new ArrayList<>();
        Package pkg = getPackage();
        // Collects ancestors without this package: for c in a::b::c, innermostFirst gives [b, a]
        // and otherwise [a, b].
        while(pkg!=null)
        {
            packages.add(pkg);
            pkg = pkg.getPackage();
        }
        if(!innermostFirst)
            Collections.reverse(packages);
        return packages;
    }

    /**
     * Searches the type definitions of this package and its sub-packages.
     * Names with a leading '::' are resolved by the module.
     *
     * @param qname type name with '::' as separator
     * @return Type or null if type was not found.
     */
    public StandaloneType lookup(String qname)
    {
        if (qname.startsWith("::"))
        {
            // use current module as context
            return getModule().lookup(qname);
        }
        //
        // normal lookup
        //
        StandaloneType type;
        // An exact name match wins before any '::' splitting; "b::T" then goes to sub-package b
        // with "T".
        if ((type = this.types.get(qname)) != null)
            return type;
        int s = qname.indexOf("::");
        if (s != -1)
        {
            String packageName = qname.substring(0, s);
            StandaloneType st = this.types.get(packageName);
            if (st instanceof Package)
                return ((Package) st).lookup(qname.substring(s + 2));
        }

        // not found
        return null;
    }

    public boolean hasTypeDefinitions()
    {
        // False only when the map is empty or its single entry is a Package.
        return types.size() > 1 || (types.size() == 1 && !(types.values().iterator().next() instanceof Package));
    }
}
