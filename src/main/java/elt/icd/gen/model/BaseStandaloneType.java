/*
 * Holds the name and optional owning package shared by named model types, and builds their
 * qualified names by walking up the package chain. Creating an instance registers it with its
 * package at once, so the duplicate-name check in Package.addType can throw from the constructor.
 */
package elt.icd.gen.model;

public abstract class BaseStandaloneType implements StandaloneType
{
    private final Package pkg;
    private final String name;

    public BaseStandaloneType(Package pkg, String name)
    {
        this.name = name;
        this.pkg = pkg;
        if(pkg!=null)
            pkg.addType(this);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Package getPackage()
    {
        return pkg;
    }

    @Override
    public String getJavaFullName()
    {
        Package p = getPackage();
        if(p==null)
            return getName();
        else
            return p.getJavaFullName() + "." + getName();
    }

    @Override
    public String getCppFullName()
    {
        Package p = getPackage();
        // Without a package the C++ name is rooted at global scope; type T in top-level package a
        // gives ::a::T, while Java and Python give a.T.
        if(p==null)
            return "::"+getName();
        else
            return p.getCppFullName() + "::" + getName();
    }

    @Override
    public String getPythonFullName()
    {
        Package p = getPackage();
        if (p == null)
            return getName();
        else
            return p.getPythonFullName() + "." + getName();
    }

    @Override
    public String toString()
    {
        return getCppFullName();
    }
}
