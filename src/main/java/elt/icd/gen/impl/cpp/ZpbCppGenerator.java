/*
 * Generates one C++ ZPB implementation source file per module by rendering Pebble templates from
 * the zpb/cpp/cpp folder. The base class does the rendering between startModule, which opens the
 * writer, and endModule, which closes it. Only the module start and end, structure, union and
 * interface templates are assigned here.
 */
package elt.icd.gen.impl.cpp;

import com.mitchellbosecke.pebble.error.PebbleException;

import elt.icd.gen.GeneratorConfig;
import elt.icd.gen.ModulePebbleGenerator;
import elt.icd.gen.model.Module;
import elt.icd.gen.util.FileUtils;

public final class ZpbCppGenerator extends ModulePebbleGenerator {

    private static final String OUTPUT_FILE_NAME_PREFIX = null;
    private static final String OUTPUT_FILE_NAME_POSTFIX = "ZpbImpl";

    public ZpbCppGenerator(GeneratorConfig config) {
        super(config);
        simulate = false;
    }

    @Override
    public String getVersion() {
        return "0.41";
    }

    @Override
    public String getName() {
        return "C++ ZPB .cpp Generator";
    }

    @Override
    public void compileTemplates() throws PebbleException {
        compiledModuleStartTemplate = engine.getTemplate("zpb/cpp/cpp/moduleStart");
        compiledModuleEndTemplate = engine.getTemplate("zpb/cpp/cpp/moduleEnd");
        compiledStructureTemplate = engine.getTemplate("zpb/cpp/cpp/structure");
        compiledUnionTemplate = engine.getTemplate("zpb/cpp/cpp/union");
        compiledInterfaceTemplate = engine.getTemplate("zpb/cpp/cpp/interface");
    }

    @Override
    public void startModule(Module module) {
        // The writer must be open before super.startModule renders the module start template. The
        // file name is built from the module name with the ZpbImpl postfix and no prefix, passed
        // through replaceEnding with .xml and .cpp, and placed under src/.
        createWriter(FileUtils.replaceEnding(getOutputFileNameFromModuleName(module.getName(), OUTPUT_FILE_NAME_PREFIX, OUTPUT_FILE_NAME_POSTFIX, true), ".xml", ".cpp"), "src/");
        super.startModule(module);
    }

    @Override
    public void endModule(Module module) {
        // The writer is closed only after super.endModule, so the module end template still
        // reaches the open file.
        super.endModule(module);
        closeWriter();
    }

}
