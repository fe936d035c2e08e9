package elt.icd.gen;

import com.mitchellbosecke.pebble.PebbleEngine;
import com.mitchellbosecke.pebble.error.PebbleException;
import com.mitchellbosecke.pebble.extension.AbstractExtension;
import com.mitchellbosecke.pebble.extension.Extension;
import com.mitchellbosecke.pebble.extension.Filter;
import com.mitchellbosecke.pebble.loader.ClasspathLoader;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import elt.icd.gen.util.FileUtils;
import elt.icd.gen.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the generators that render through Pebble templates found on the class path under
 * "templates/" with the ".peb" suffix. The templates are compiled once, when the generator is
 * constructed, and render into the writer opened by createWriter.
 */
public abstract class BasePebbleGenerator<T> implements SpecificGenerator<T> {

    protected final GeneratorConfig config;
    protected final PebbleEngine engine;
    /**
     * Shared by every template this generator renders; applyTemplate adds a per-call name and
     * removes it again afterwards.
     */
    protected final Map<String, Object> context = new HashMap<>();
    /**
     * When true, createWriter writes no file.
     */
    protected boolean simulate;
    /**
     * Null until createWriter and again after closeWriter; applyTemplate writes into whatever is
     * open at the time.
     */
    private Writer writer;

    public BasePebbleGenerator(final GeneratorConfig config) {
        this.config = config;
        // With this prefix and suffix, a template named "foo" loads "templates/foo.peb" from the
        // class path.
        final ClasspathLoader loader = new ClasspathLoader();
        loader.setPrefix("templates/");
        loader.setSuffix(".peb");
        // Generated code, not HTML: nothing is escaped.
        engine = new PebbleEngine.Builder().loader(loader).autoEscaping(false).extension(getExtension()).build();
        try {
            // This runs inside the base constructor, before any subclass field initializer or
            // constructor body. Fields a subclass sets here must not also have initializers, which
            // would overwrite them. getExtension above is called just as early.
            compileTemplates();
        } catch (PebbleException e) {
            // Wrapped unchecked so that subclass constructors declare no PebbleException.
            throw new RuntimeException("Failed to compile the templates of " + getName() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public GeneratorConfig getConfig() {
        return config;
    }

    public abstract void compileTemplates() throws PebbleException;

    /**
     * The filters the templates of this generator use.
     */
    public abstract Extension getExtension();

    /**
     * One extension with the filters of all given ones; a later extension wins on a shared name.
     */
    protected static Extension combineExtensions(final Extension... extensions) {
        // putAll in argument order, so a filter name repeated in a later extension replaces the
        // earlier one.
        final Map<String, Filter> filters = new HashMap<>();
        for (final Extension extension : extensions) {
            filters.putAll(extension.getFilters());
        }
        return new AbstractExtension() {
            @Override
            public Map<String, Filter> getFilters() {
                // The same map is returned on every call; it is built once, when the extensions
                // are combined.
                return filters;
            }
        };
    }

    /**
     * Puts every -Dkey=value option into the template context.
     */
    protected void putCustomConfigurationIntoContext() {
        // Does nothing when no options are present. An option whose key is already in the context
        // replaces that entry.
        config.getCustomConfiguration().ifPresent(context::putAll);
    }

    /**
     * Opens the output file under the output directory, in subDir when it is not null, creating
     * the folders on the way.
     */
    protected void createWriter(final String fileName, final String subDir) {
        // The text is rendered but goes only into this StringWriter, which is dropped on close. No
        // folder is created.
        if (simulate) {
            writer = new StringWriter();
            return;
        }
        final File dir = subDir == null ? config.getOutputDir() : new File(config.getOutputDir(), subDir);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists. A plain file at that path also ends here.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new RuntimeException("Failed to create directory '" + dir + "'.");
        }
        try {
            // FileOutputStream truncates an existing file. The output is UTF-8 whatever the
            // platform default is. Because it is buffered, nothing is complete on disk until
            // closeWriter.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, fileName)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Failed to create '" + fileName + "': " + e.getMessage(), e);
        }
    }

    protected void closeWriter() {
        try {
            // Close flushes the buffer. Without a preceding createWriter, writer is null and this
            // throws NullPointerException. The finally block drops the writer even when close
            // fails.
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to close the output file: " + e.getMessage(), e);
        } finally {
            writer = null;
        }
    }

    /**
     * Renders the template into the open writer with name bound to value while it renders; a null
     * template renders nothing.
     */
    protected void applyTemplate(final PebbleTemplate template, final String name, final Object value) {
        if (template == null) {
            return;
        }
        // A null name binds nothing; the start templates are rendered this way.
        if (name != null) {
            context.put(name, value);
        }
        try {
            template.evaluate(writer, context);
        } catch (PebbleException | IOException e) {
            throw new RuntimeException("Failed to apply template '" + template.getName() + "': " + e.getMessage(), e);
        } finally {
            if (name != null) {
                // Removed even when rendering fails, so no binding leaks into later templates. A
                // name that was already in the context is overwritten and then removed, not
                // restored.
                context.remove(name);
            }
        }
    }

    /**
     * "dir/foo.xml" with prefix null, postfix "ZpbImpl" and capitalize gives "FooZpbImpl.xml".
     */
    public static String getOutputFileNameFromModuleName(final String moduleName, final String prefix, final String postfix, final boolean capitalize) {
        final String fileName = FileUtils.baseName(moduleName);
        final String name = FileUtils.removeExtension(fileName);
        // substring keeps the extension with its dot, or nothing when the name has no dot:
        // "a/b.c.xml" with prefix "I", no postfix and no capitalize gives "Ib.c.xml".
        return (prefix == null ? "" : prefix) + (capitalize ? StringUtils.capitalize(name) : name)
                + (postfix == null ? "" : postfix) + fileName.substring(name.length());
    }

    /**
     * A generator to "name vversion".
     */
    public static class VersionFilter implements Filter {

        @Override
        public List<String> getArgumentNames() {
            // These filters take no named arguments.
            return null;
        }

        @Override
        public Object apply(final Object input, final Map<String, Object> args) {
            if (input instanceof SpecificGenerator) {
                final SpecificGenerator<?> generator = (SpecificGenerator<?>) input;
                // Name "Gen" with version "1.2" gives "Gen v1.2".
                return generator.getName() + " v" + generator.getVersion();
            }
            // Null and any non-generator input fail the render.
            throw new RuntimeException("generator input expected");
        }
    }

    /**
     * "::a::b::Foo" gives "a_b_Foo".
     */
    public static class CppFqNameToSymbolName implements Filter {

        @Override
        public List<String> getArgumentNames() {
            return null;
        }

        @Override
        public Object apply(final Object input, final Map<String, Object> args) {
            if (input instanceof String) {
                final String name = (String) input;
                // Only one leading "::" is dropped. A name without one keeps its first part:
                // "a::B" gives "a_B".
                return (name.startsWith("::") ? name.substring(2) : name).replace("::", "_");
            }
            throw new RuntimeException("string input expected");
        }
    }

    /**
     * "dir/foo.xml" gives "foo".
     */
    public static class FileBaseNameFilter implements Filter {

        @Override
        public List<String> getArgumentNames() {
            return null;
        }

        @Override
        public Object apply(final Object input, final Map<String, Object> args) {
            if (input instanceof String) {
                // Only the last extension goes: "dir/b.tar.gz" gives "b.tar".
                return FileUtils.removeExtension(FileUtils.baseName((String) input));
            }
            throw new RuntimeException("string input expected");
        }
    }
}
