/*
 * Generates one Python binding C++ header per module, named Mod plus the module file name, under
 * src/, from the agnostic/python/hpp templates. The writer is opened before the base class renders
 * the module and closed afterwards. Unlike the .cpp binding generator, no splitting follows.
 */
package elt.icd.gen.impl.python;

import com.mitchellbosecke.pebble.error.PebbleException;

import elt.icd.gen.GeneratorConfig;
import elt.icd.gen.ModulePebbleGenerator;
import elt.icd.gen.model.Module;
import elt.icd.gen.util.FileUtils;

public final class PythonBindingHppGenerator extends ModulePebbleGenerator {

    public PythonBindingHppGenerator(GeneratorConfig config) {
        super(config);
    }

    @Override
    public String getVersion() {
        return "1.20";
    }

    @Override
    public String getName() {
        return "Python binding Hpp Generator";
    }

    @Override
    public void compileTemplates() throws PebbleException {
        compiledModuleStartTemplate = engine.getTemplate("agnostic/python/hpp/moduleStart");
        compiledModuleEndTemplate = engine.getTemplate("agnostic/python/hpp/moduleEnd");
        compiledPackageStartTemplate = engine.getTemplate("agnostic/python/hpp/packageStart");
        compiledPackageEndTemplate = engine.getTemplate("agnostic/python/hpp/packageEnd");
        compiledStructureTemplate = engine.getTemplate("agnostic/python/hpp/structure");
        compiledExceptionTemplate = engine.getTemplate("agnostic/python/hpp/exception");
        compiledIncludeTemplate = engine.getTemplate("agnostic/python/hpp/include");
        compiledInterfaceTemplate = engine.getTemplate("agnostic/python/hpp/interface");
        compiledUnionTemplate = engine.getTemplate("agnostic/python/hpp/union");
    }

    @Override
    public void startModule(Module module) {
        // The "Mod" prefix and the src/ folder match PythonBindingCppGenerator, so the header sits
        // next to its .cpp with the same base name.
        createWriter("Mod" + FileUtils.replaceEnding(getOutputFileNameFromModuleName(module.getName(), null, null, true), ".xml", ".hpp"), "src/");
        super.startModule(module);
    }

    @Override
    public void endModule(Module module) {
        super.endModule(module);
        closeWriter();
    }

}
