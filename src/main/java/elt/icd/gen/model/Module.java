/*
 * Compilation unit that owns at most one top-level package, its includes, and a name-keyed map of
 * included modules used for type resolution. A top-level Package registers itself here on
 * construction, and Package.addType sets the content package to the first package that receives a
 * non-package type. lookup resolves '::'-qualified names first in the own package and then in each
 * included module.
 */
package elt.icd.gen.model;

import elt.icd.gen.ModelException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Module
{
    private final String name;
    private final List<Include> includes = new ArrayList<>();
    private final Map<String,Package> pkgs = new LinkedHashMap<>();
    private final Map<String,Module> includedModules;
    private Package contentPackage;
    private String contentDescription;

    public Module(String name, Map<String,Module> includedModules)
    {
        this.name = name;
        this.includedModules = includedModules;
        // Starts empty so appendToContentDescription can concatenate without a null check.
        this.contentDescription = "";
    }

    public String getName()
    {
        return name;
    }

    public String getContentDescription()
    {
        return contentDescription;
    }

    public void appendToContentDescription(String contentDescription)
    {
        this.contentDescription += contentDescription;
    }

    public List<Package> getPackages()
    {
        // Returns a copy, so changes to the list do not reach the module.
        return new ArrayList<>(pkgs.values());
    }

    public void addPackage(Package pkg)
    {
        // The size check runs before insertion, so any second call throws, even for the same
        // package.
        if(pkgs.size()==1)
            throw new ModelException("only one package per module is allowed");
        pkgs.put(pkg.getName(), pkg);
    }

    public List<Include> getIncludes()
    {
        return includes;
    }

    public void addInclude(Include include)
    {
        includes.add(include);
    }

    public Map<String,Module> getIncludedModules()
    {
        return includedModules;
    }

    /**
     * Searches module type definitions of main package and included
     * modules.
     *
     * @param qname qualified type name with '::' as separator
     * @return Type or null if type was not found.
     */
    public StandaloneType lookup(String qname)
    {
        return lookup(qname, true);
    }

    private StandaloneType lookup(String qname, boolean ascend)
    {
        // optional leading :: for global scope
        if (qname.startsWith("::"))
            qname = qname.substring(2);
        // search main package
        // qname points probably into a "type defining" package
        int s = qname.indexOf("::");
        String packageName = null;
        // Only qualified names are tried locally: "::a::b::T" becomes "a::b::T", package "a" is
        // looked up and "b::T" resolved inside it; a bare "T" skips the own package.
        if (s != -1)
        {
            packageName = qname.substring(0, s);
            Package pkg;
            if ((pkg = this.pkgs.get(packageName)) != null)
            {
                StandaloneType type;
                if ((type = pkg.lookup(qname.substring(s + 2))) != null)
                    return type;
            }
        }
        // search included modules
        if (!this.includedModules.isEmpty() && ascend)
        {
            for (Module mod : this.includedModules.values())
            {
                if (mod != this)
                {
                    StandaloneType type = mod.lookup(qname, false);
                    if (type != null)
                        return type;
                }
            }
        }
        // not found
        return null;
    }

    public Package getContentPackage()
    {
        return contentPackage;
    }

    public void setContentPackage(Package contentPackage)
    {
        this.contentPackage = contentPackage;
    }
}
