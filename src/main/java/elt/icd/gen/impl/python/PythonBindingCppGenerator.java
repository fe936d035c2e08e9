/*
 * Generates one Python binding C++ source file per module, named Mod plus the module file name,
 * under src/, from the agnostic/python/cpp templates. After the file is written and its writer
 * closed, endModule hands it to PythonBindingCppSplitter, which breaks it into several files at
 * its py-split markers. Setting the ICD_WITHOUT_PYTHON_CPP_SPLITTER environment variable turns
 * this splitting off.
 */
package elt.icd.gen.impl.python;

import com.mitchellbosecke.pebble.error.PebbleException;

import elt.icd.gen.GeneratorConfig;
import elt.icd.gen.ModulePebbleGenerator;
import elt.icd.gen.model.Module;
import elt.icd.gen.util.FileUtils;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class PythonBindingCppGenerator extends ModulePebbleGenerator {

    public PythonBindingCppGenerator(GeneratorConfig config) {
        super(config);
    }

    @Override
    public String getVersion() {
        return "1.22";
    }

    @Override
    public String getName() {
        return "Python binding Cpp Generator";
    }

    @Override
    public void compileTemplates() throws PebbleException {
        compiledModuleStartTemplate = engine.getTemplate("agnostic/python/cpp/moduleStart");
        compiledModuleEndTemplate = engine.getTemplate("agnostic/python/cpp/moduleEnd");
        compiledPackageStartTemplate = engine.getTemplate("agnostic/python/cpp/packageStart");
        compiledPackageEndTemplate = engine.getTemplate("agnostic/python/cpp/packageEnd");
        compiledStructureTemplate = engine.getTemplate("agnostic/python/cpp/structure");
        compiledInterfaceTemplate = engine.getTemplate("agnostic/python/cpp/interface");
        compiledEnumTemplate = engine.getTemplate("agnostic/python/cpp/enum");
        compiledConstantTemplate = engine.getTemplate("agnostic/python/cpp/constant");
        compiledExceptionTemplate = engine.getTemplate("agnostic/python/cpp/exception");
        compiledUnionTemplate = engine.getTemplate("agnostic/python/cpp/union");
        compiledIncludeTemplate = engine.getTemplate("agnostic/python/cpp/include");
    }

    @Override
    public void startModule(Module module) {
        createWriter("Mod" + FileUtils.replaceEnding(getOutputFileNameFromModuleName(
                module.getName(), null, null, true), ".xml", ".cpp"), "src/");
        super.startModule(module);
    }

    @Override
    public void endModule(Module module) {
        super.endModule(module);
        closeWriter();

        // Any value of the variable, even an empty one, disables splitting; only its absence turns
        // it on.
        if (System.getenv().get("ICD_WITHOUT_PYTHON_CPP_SPLITTER") == null) {
            System.err.println("PythonBindingCppGenerator: Module Splitter is Active");

            // The path repeats the naming steps of startModule under the configured output
            // directory and src/. Both must change together, or the splitter will look for a file
            // that was never written.
            Path outpath = Paths.get(config.getOutputDir() + "/src/Mod"
                    + FileUtils.replaceEnding(getOutputFileNameFromModuleName(
                            module.getName(), null, null, true),
                            ".xml", ".cpp"));
            // The same module file name with its .xml ending replaced by nothing. The splitter
            // adds "Mod" and ".cpp" to it when renaming files, and uses it inside every bind_
            // function name.
            String modName = FileUtils.replaceEnding(getOutputFileNameFromModuleName(module.getName(),
                    null, null, true), ".xml", "");

            PythonBindingCppSplitter splitter = new PythonBindingCppSplitter(modName, outpath);
            splitter.split();
        } else {
            System.err.println("PythonBindingCppGenerator: Module Splitter is Disabled");
        }
    }

}
