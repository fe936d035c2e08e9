/*
 * Abstract base for generators that render a parsed interface module through Pebble templates.
 * Subclasses fill the twelve template fields in compileTemplates. The module, package and element
 * callbacks then apply the matching template, either with the model object under a fixed context
 * key or with state already in the shared context. startModule resets the context and sets the
 * module-wide values before the version and module-start templates run, and endModule clears it
 * again. getExtension supplies the filters templates use to turn module file names into header and
 * library names.
 */
package elt.icd.gen;

import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.AbstractExtension;
import com.mitchellbosecke.pebble.extension.Extension;
import com.mitchellbosecke.pebble.extension.Filter;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import elt.icd.gen.filters.ModuleNameToPythonName;
import elt.icd.gen.filters.StartUpperCaseFilter;
import elt.icd.gen.filters.ToCamelCaseFilter;
import elt.icd.gen.model.Constant;
import elt.icd.gen.model.EnumType;
import elt.icd.gen.model.Include;
import elt.icd.gen.model.Interface;
import elt.icd.gen.model.PrimitiveType;
import elt.icd.gen.model.Structure;
import elt.icd.gen.model.Union;
import elt.icd.gen.util.FileUtils;
import elt.icd.gen.util.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ModulePebbleGenerator extends BaseSpecificGenerator {

    /**
     * Left unset by this class; subclasses assign them in compileTemplates, and the callbacks
     * below apply them.
     */
    protected PebbleTemplate compiledModuleStartTemplate;
    protected PebbleTemplate compiledModuleEndTemplate;
    protected PebbleTemplate compiledPackageStartTemplate;
    protected PebbleTemplate compiledPackageEndTemplate;
    protected PebbleTemplate compiledIncludeTemplate;
    protected PebbleTemplate compiledInterfaceTemplate;
    protected PebbleTemplate compiledVersionTemplate;
    protected PebbleTemplate compiledStructureTemplate;
    protected PebbleTemplate compiledUnionTemplate;
    protected PebbleTemplate compiledEnumTemplate;
    protected PebbleTemplate compiledConstantTemplate;
    protected PebbleTemplate compiledExceptionTemplate;

    public ModulePebbleGenerator(final GeneratorConfig config) {
        super(config);
    }

    @Override
    public abstract void compileTemplates() throws PebbleException;

    /**
     * A fresh filter map is built on each call. Its keys are the filter names that templates use,
     * so renaming a key breaks every template that calls it.
     */
    @Override
    public Extension getExtension() {
        return new AbstractExtension() {
            @Override
            public Map<String, Filter> getFilters() {
                final Map<String, Filter> map = new HashMap<>();
                map.put("toHppInclude", new IcdToHppIncludeFilter());
                map.put("createLibraryNameFromModuleName", new CreateLibraryNameFromModuleNameFilter());
                map.put("moduleNameToHpp", new ModuleNameToHpp());
                map.put("moduleNameToZpbHpp", new ModuleNameToZpbHpp());
                map.put("moduleNameToDdsHpp", new ModuleNameToDdsHpp());
                map.put("moduleNameToOpcUaHpp", new ModuleNameToOpcUaHpp());
                map.put("moduleNameToProtoHpp", new ModuleNameToProtoHpp());
                map.put("moduleNameToPythonName", new ModuleNameToPythonName());
                map.put("quoteIfString", new QuoteValueIfStringType());
                map.put("toCamelCase", new ToCamelCaseFilter());
                // These three filters are reused from BasePebbleGenerator rather than defined
                // here.
                map.put("version", new BasePebbleGenerator.VersionFilter());
                map.put("cppFqNameToSymbolName", new BasePebbleGenerator.CppFqNameToSymbolName());
                map.put("fileBaseName", new BasePebbleGenerator.FileBaseNameFilter());
                map.put("startCapitalized", new StartUpperCaseFilter());
                return map;
            }
        };
    }

    @Override
    public void startModule(final elt.icd.gen.model.Module module) {
        // Cleared first so that values from the previous module are gone before the custom
        // configuration and this module's values are added.
        context.clear();
        putCustomConfigurationIntoContext();
        context.put("module", module);
        context.put("generator", this);
        // The short module name is the output file name built with an empty suffix, with its .xml
        // ending replaced by an empty string.
        final String outputFileName = getOutputFileNameFromModuleName(module.getName(), null, "", true);
        context.put("shortModuleName", FileUtils.replaceEnding(outputFileName, ".xml", ""));
        applyTemplate(compiledVersionTemplate, null, null);
        applyTemplate(compiledModuleStartTemplate, null, null);
    }

    @Override
    public void endModule(final elt.icd.gen.model.Module module) {
        applyTemplate(compiledModuleEndTemplate, null, null);
        context.clear();
    }

    @Override
    public void processInclude(final Include include) {
        applyTemplate(compiledIncludeTemplate, "include", include);
    }

    /**
     * Unlike the element callbacks, the package goes into the context directly, so it stays
     * visible to templates of elements inside it until endPackage replaces it.
     */
    @Override
    public void startPackage(final elt.icd.gen.model.Package p) {
        context.put("package", p);
        applyTemplate(compiledPackageStartTemplate, null, null);
    }

    @Override
    public void endPackage(final elt.icd.gen.model.Package p) {
        applyTemplate(compiledPackageEndTemplate, null, null);
        // After the end template, the package key is reset to whatever getCurrentPackage returns,
        // so later templates see that value instead of the package just closed.
        context.put("package", getCurrentPackage());
    }

    @Override
    public void processStructure(final Structure structure) {
        applyTemplate(compiledStructureTemplate, "structure", structure);
    }

    @Override
    public void processUnion(final Union union) {
        applyTemplate(compiledUnionTemplate, "union", union);
    }

    @Override
    public void processInterface(final Interface i) {
        applyTemplate(compiledInterfaceTemplate, "interface", i);
    }

    @Override
    public void processEnum(final EnumType type) {
        applyTemplate(compiledEnumTemplate, "enum", type);
    }

    @Override
    public void processConstant(final Constant constant) {
        applyTemplate(compiledConstantTemplate, "constant", constant);
    }

    @Override
    public void processException(final elt.icd.gen.model.Exception e) {
        applyTemplate(compiledExceptionTemplate, "exception", e);
    }

    /**
     * Keeps any directory part of the input, unlike ModuleNameToHpp, which first reduces the path
     * to its file name; a null or non-string input throws.
     */
    public static class IcdToHppIncludeFilter implements Filter {

        /**
         * No named arguments; the filter works on its input alone.
         */
        @Override
        public List<String> getArgumentNames() {
            return null;
        }

        @Override
        public Object apply(final Object input, final Map<String, Object> args) {
            if (input instanceof String) {
                final String module = (String) input;
                return FileUtils.replaceEnding(StringUtils.capitalize(module), ".xml", ".hpp");
            }
            throw new RuntimeException("string input expected");
        }
    }

    /**
     * File.getName drops the directory part, so dir/Module.xml becomes Module.xml before the
     * extension is removed and the result is lower-cased with the default locale.
     */
    public static class CreateLibraryNameFromModuleNameFilter implements Filter {

        @Override
        public List<String> getArgumentNames() {
            return null;
        }

        @Override
        public Object apply(final Object input, final Map<String, Object> args) {
            if (input instanceof String) {
                final String name = (String) input;
                final File file = new File(name);
                return FileUtils.removeExtension(file.getName()).toLowerCase();
            }
            throw new RuntimeException("string input expected");
        }
    }

    public static class ModuleNameToHpp implements Filter {

        @Override
        public List<String> getArgumentNames() {
            return null;
        }

        @Override
        public Object apply(final Object input, final Map<String, Object> args) {
            if (input instanceof String) {
                final String module = (String) input;
                // Reduces the path to its last name element before capitalizing, so the directory
                // does not appear in the header name.
                final File file = new File(module);
                final String name = file.getName();
                return FileUtils.replaceEnding(StringUtils.capitalize(name), ".xml", ".hpp");
            }
            throw new RuntimeException("string input expected");
        }
    }

    /**
     * The Zpb, Dds and OpcUa filters differ only in the suffix passed to
     * BasePebbleGenerator.getOutputFileNameFromModuleName; the .xml ending of the result is then
     * replaced with .hpp.
     */
    public static class ModuleNameToZpbHpp implements Filter {

        @Override
        public List<String> getArgumentNames() {
            return null;
        }

        @Override
        public Object apply(final Object input, final Map<String, Object> args) {
            if (input instanceof String) {
                final String module = (String) input;
                final String name = BasePebbleGenerator.getOutputFileNameFromModuleName(module, null, "ZpbImpl", true);
                return FileUtils.replaceEnding(name, ".xml", ".hpp");
            }
            throw new RuntimeException("string input expected");
        }
    }

    public static class ModuleNameToDdsHpp implements Filter {

        @Override
        public List<String> getArgumentNames() {
            return null;
        }

        @Override
        public Object apply(final Object input, final Map<String, Object> args) {
            if (input instanceof String) {
                final String module = (String) input;
                final String name = BasePebbleGenerator.getOutputFileNameFromModuleName(module, null, "DdsImpl", true);
                return FileUtils.replaceEnding(name, ".xml", ".hpp");
            }
            throw new RuntimeException("string input expected");
        }
    }

    public static class ModuleNameToOpcUaHpp implements Filter {

        @Override
        public List<String> getArgumentNames() {
            return null;
        }

        @Override
        public Object apply(final Object input, final Map<String, Object> args) {
            if (input instanceof String) {
                final String module = (String) input;
                final String name = BasePebbleGenerator.getOutputFileNameFromModuleName(module, null, "OpcUaImpl", true);
                return FileUtils.replaceEnding(name, ".xml", ".hpp");
            }
            throw new RuntimeException("string input expected");
        }
    }

    /**
     * Same steps as ModuleNameToHpp, but with the .pb.h ending.
     */
    public static class ModuleNameToProtoHpp implements Filter {

        @Override
        public List<String> getArgumentNames() {
            return null;
        }

        @Override
        public Object apply(final Object input, final Map<String, Object> args) {
            if (input instanceof String) {
                final String module = (String) input;
                final File file = new File(module);
                final String name = file.getName();
                return FileUtils.replaceEnding(StringUtils.capitalize(name), ".xml", ".pb.h");
            }
            throw new RuntimeException("string input expected");
        }
    }

    /**
     * Wraps the value in double quotes only when the "type" argument is a string PrimitiveType, bounded or not; any
     * other type, or a missing argument, returns the input unchanged. The value itself is not
     * escaped.
     */
    public static class QuoteValueIfStringType implements Filter {

        @Override
        public List<String> getArgumentNames() {
            // Declares the argument name, so a template's first or named argument arrives in args
            // under the key type.
            return Collections.singletonList("type");
        }

        @Override
        public Object apply(final Object input, final Map<String, Object> args) {
            final Object typeObj = args.get("type");
            if (typeObj instanceof PrimitiveType) {
                final PrimitiveType type = (PrimitiveType)typeObj;
                // The match is by ordinal: only the PrimitiveType whose ordinal equals
                // STRING_ORDINAL is quoted, and every other PrimitiveType value passes through.
                if (type.ordinal() == PrimitiveType.STRING_ORDINAL) {
                    // A null input with a string type fails here with a NullPointerException from
                    // toString.
                    return "\"" + input.toString() + "\"";
                }
            }
            return input;
        }
    }

}
