/*
 * Drives a depth-first walk of a Module and leaves the output to subclasses: process calls
 * startModule, processInclude for each include, processPackage for each top-level package, then
 * endModule. processPackage keeps a stack of the packages being walked and recurses into nested
 * packages in place, so getCurrentPackage can tell each callback where it sits. A type of any
 * class other than the seven handled ones is passed over without a callback.
 */
package elt.icd.gen;

import elt.icd.gen.model.Constant;
import elt.icd.gen.model.EnumType;
import elt.icd.gen.model.Include;
import elt.icd.gen.model.Interface;
import elt.icd.gen.model.Module;
import elt.icd.gen.model.Package;
import elt.icd.gen.model.StandaloneType;
import elt.icd.gen.model.Structure;
import elt.icd.gen.model.Union;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Walks a module: start, includes, each package with its types and nested packages in declaration
 * order, end. Each element goes to its own callback.
 */
public abstract class BaseSpecificGenerator extends BasePebbleGenerator<Module> {

    /**
     * Packages currently open, innermost on top; the push and pop in processPackage are paired, so
     * the stack is empty again once process returns normally.
     */
    private final Deque<Package> packages = new ArrayDeque<>();

    public BaseSpecificGenerator(final GeneratorConfig config) {
        super(config);
    }

    @Override
    public void process(final Module module) {
        startModule(module);
        for (final Include include : module.getIncludes()) {
            processInclude(include);
        }
        for (final Package p : module.getPackages()) {
            processPackage(p);
        }
        endModule(module);
    }

    private void processPackage(final Package p) {
        // Pushed before startPackage, so inside startPackage getCurrentPackage returns p itself,
        // not its parent.
        packages.push(p);
        startPackage(p);
        for (final StandaloneType type : p.getTypes().values()) {
            // Checked first so that a nested package is walked fully, with its own start and end,
            // before the next sibling type.
            if (type instanceof Package) {
                processPackage((Package) type);
            } else if (type instanceof Structure) {
                processStructure((Structure) type);
            } else if (type instanceof Union) {
                processUnion((Union) type);
            } else if (type instanceof Interface) {
                processInterface((Interface) type);
            } else if (type instanceof EnumType) {
                processEnum((EnumType) type);
            } else if (type instanceof Constant) {
                processConstant((Constant) type);
            } else if (type instanceof elt.icd.gen.model.Exception) {
                processException((elt.icd.gen.model.Exception) type);
            }
        }
        // Popped before endPackage, so endPackage sees the enclosing package, or null for a
        // top-level one.
        packages.pop();
        endPackage(p);
    }

    /**
     * The package that encloses the element being processed; during endPackage, the one around
     * the package that ends, or null at the top.
     */
    public Package getCurrentPackage() {
        return packages.peek();
    }

    public abstract void startModule(Module module);

    public abstract void endModule(Module module);

    public abstract void processInclude(Include include);

    public abstract void startPackage(Package p);

    public abstract void endPackage(Package p);

    public abstract void processStructure(Structure structure);

    public abstract void processUnion(Union union);

    public abstract void processInterface(Interface i);

    public abstract void processEnum(EnumType type);

    public abstract void processConstant(Constant constant);

    public abstract void processException(elt.icd.gen.model.Exception e);
}
