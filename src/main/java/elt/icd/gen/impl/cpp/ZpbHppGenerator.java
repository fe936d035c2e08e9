/*
 * Generates the C++ ZPB header for each module from the zpb/cpp/hpp templates and writes it under
 * src/include/. It keeps the open, render, close order of the .cpp generator and uses the same
 * ZpbImpl postfix. It also compiles package, exception and include templates. getExtension gives
 * those templates two extra filters: zpbImplFullName, defined here, and cppFullNameToPackageName.
 */
package elt.icd.gen.impl.cpp;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.AbstractExtension;
import com.mitchellbosecke.pebble.extension.Extension;
import com.mitchellbosecke.pebble.extension.Filter;

import elt.icd.gen.GeneratorConfig;
import elt.icd.gen.ModulePebbleGenerator;
import elt.icd.gen.filters.CppFullNameToPackageName;
import elt.icd.gen.model.Module;
import elt.icd.gen.util.FileUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ZpbHppGenerator extends ModulePebbleGenerator {

    private static final String OUTPUT_FILE_NAME_PREFIX = null;
    private static final String OUTPUT_FILE_NAME_POSTFIX = "ZpbImpl";

    public ZpbHppGenerator(GeneratorConfig config) {
        super(config);
        simulate = false;
    }

    @Override
    public String getVersion() {
        return "1.2";
    }

    @Override
    public String getName() {
        return "C++ ZPB .hpp Generator";
    }

    @Override
    public void compileTemplates() throws PebbleException {
        compiledModuleStartTemplate = engine.getTemplate("zpb/cpp/hpp/moduleStart");
        compiledModuleEndTemplate = engine.getTemplate("zpb/cpp/hpp/moduleEnd");
        compiledPackageStartTemplate = engine.getTemplate("zpb/cpp/hpp/packageStart");
        compiledPackageEndTemplate = engine.getTemplate("zpb/cpp/hpp/packageEnd");
        compiledStructureTemplate = engine.getTemplate("zpb/cpp/hpp/structure");
        compiledExceptionTemplate = engine.getTemplate("zpb/cpp/hpp/exception");
        compiledUnionTemplate = engine.getTemplate("zpb/cpp/hpp/union");
        compiledIncludeTemplate = engine.getTemplate("zpb/cpp/hpp/include");
        compiledInterfaceTemplate = engine.getTemplate("zpb/cpp/hpp/interface");
    }

    @Override
    public void startModule(Module module) {
        // The name is built by the same steps as the .cpp generator, with .hpp in place of .cpp,
        // so the header and source for a module share a base name but go to different folders.
        createWriter(FileUtils.replaceEnding(getOutputFileNameFromModuleName(module.getName(), OUTPUT_FILE_NAME_PREFIX, OUTPUT_FILE_NAME_POSTFIX, true), ".xml", ".hpp"), "src/include/");
        super.startModule(module);
    }

    @Override
    public void endModule(Module module) {
        super.endModule(module);
        closeWriter();
    }

    @Override
    public Extension getExtension() {
        // combineExtensions merges the anonymous extension holding this generator's filters with
        // the base class extension, so templates can use both sets of filters.
        return combineExtensions(new AbstractExtension() {
            @Override
            public Map<String, Filter> getFilters() {
                Map<String, Filter> filters = new HashMap<String, Filter>();

                filters.put("zpbImplFullName", new ZpbImplFullName());
                filters.put("cppFullNameToPackageName", new CppFullNameToPackageName());
                return filters;
            }
        }, super.getExtension());
    }

    /**
     * Turns a dotted full name into its ZPB implementation name by putting zpb:: before the last
     * segment and appending Impl. Only the last dot is replaced, so "a.b.Foo" gives
     * "a.b::zpb::FooImpl", while a name with no dot such as "Foo" gives "zpb::FooImpl".
     */
    public static class ZpbImplFullName implements Filter {
        public List<String> getArgumentNames() {
            return null;
        }

        public Object apply(Object input, Map<String, Object> args) {
            // Any input that is not a String, null included, skips this block and reaches the
            // RuntimeException below.
            if (input instanceof String) {
                String name = (String) input;
                int i = name.lastIndexOf(".");
                if (i != -1) {
                    return name.substring(0, i) + "::zpb::" + name.substring(i + 1) + "Impl";
                } else {
                    return "zpb::" + name + "Impl";
                }
            }
            throw new RuntimeException("string input expected");
        }
    }
}
