/*
 * Generates one Doxygen-oriented .hpp file per module from the doc/doxygen templates, with enum
 * templates assigned as well as the structure, interface, exception, union and include ones.
 * startModule opens the writer before the base class renders and endModule closes it afterwards.
 * getExtension adds two filters that templates use to turn ICD file name strings into header names
 * and base names.
 */
package elt.icd.gen.impl.doc;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.AbstractExtension;
import com.mitchellbosecke.pebble.extension.Extension;
import com.mitchellbosecke.pebble.extension.Filter;

import elt.icd.gen.GeneratorConfig;
import elt.icd.gen.ModulePebbleGenerator;
import elt.icd.gen.model.Module;
import elt.icd.gen.util.FileUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DoxygenGenerator extends ModulePebbleGenerator {

    public DoxygenGenerator(GeneratorConfig config) {
        super(config);
    }

    @Override
    public String getVersion() {
        return "0.91";
    }

    @Override
    public String getName() {
        return "Doxygen Generator";
    }

    @Override
    public void compileTemplates() throws PebbleException {
        compiledModuleStartTemplate = engine.getTemplate("doc/doxygen/moduleStart");
        compiledModuleEndTemplate = engine.getTemplate("doc/doxygen/moduleEnd");
        compiledPackageStartTemplate = engine.getTemplate("doc/doxygen/packageStart");
        compiledPackageEndTemplate = engine.getTemplate("doc/doxygen/packageEnd");
        compiledStructureTemplate = engine.getTemplate("doc/doxygen/structure");
        compiledInterfaceTemplate = engine.getTemplate("doc/doxygen/interface");
        compiledExceptionTemplate = engine.getTemplate("doc/doxygen/exception");
        compiledEnumTemplate = engine.getTemplate("doc/doxygen/enum");
        compiledUnionTemplate = engine.getTemplate("doc/doxygen/union");
        compiledIncludeTemplate = engine.getTemplate("doc/doxygen/include");
    }

    @Override
    public void startModule(Module module) {
        // Unlike the other module generators, this one passes null for the prefix, the postfix and
        // the subdirectory. The name still goes through replaceEnding with .xml and .hpp.
        createWriter(FileUtils.replaceEnding(getOutputFileNameFromModuleName(module.getName(), null, null, true), ".xml", ".hpp"), null);
        super.startModule(module);
    }

    @Override
    public void endModule(Module module) {
        super.endModule(module);
        closeWriter();
    }

    @Override
    public Extension getExtension() {
        // The two filters below are merged with the base class extension, so templates see the
        // inherited filters as well.
        return combineExtensions(new AbstractExtension() {
            @Override
            public Map<String, Filter> getFilters() {
                Map<String, Filter> filters = new HashMap<String, Filter>();
                filters.put("toDoxyInclude", new IcdToDoxyIncludeFilter());
                filters.put("basename", new IcdToDoxyBasenameFilter());
                return filters;
            }
        }, super.getExtension());
    }

    private static class IcdToDoxyIncludeFilter implements Filter {
        public List<String> getArgumentNames() {
            return null;
        }

        public Object apply(Object input, Map<String, Object> args) {
            if (input instanceof String) {
                String baseName = (String) input;
                return FileUtils.replaceEnding(baseName, ".xml", ".hpp");
            }
            throw new RuntimeException("string input expected");
        }
    }

    /**
     * Registered as "basename". It returns FileUtils.baseName of a string input. Non-string input,
     * null included, throws a RuntimeException.
     */
    private static class IcdToDoxyBasenameFilter implements Filter {
        public List<String> getArgumentNames() {
            return null;
        }

        public Object apply(Object input, Map<String, Object> args) {
            if (input instanceof String) {
                String baseName = (String) input;
                return FileUtils.baseName(baseName);
            }
            throw new RuntimeException("string input expected");
        }
    }

}
