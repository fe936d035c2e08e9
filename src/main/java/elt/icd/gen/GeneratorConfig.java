/*
 * Carries one run's settings (content mode, include directories, output directory and -D options)
 * from the command line to parsers and generators. The getters return read-only views, not copies,
 * of the list and map.
 */
package elt.icd.gen;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class GeneratorConfig {

    public enum Content {
        INTERFACE,
        TOPIC
    }

    private final Content content;
    private final List<File> includeDirs;
    private final File outputDir;
    private final Map<String, Object> customConfiguration;

    public GeneratorConfig(final Content content, final List<File> includeDirs, final File outputDir, final Map<String, Object> customConfiguration) {
        this.content = content;
        this.includeDirs = includeDirs;
        this.outputDir = outputDir;
        this.customConfiguration = customConfiguration;
    }

    /**
     * Leaves customConfiguration null, which getCustomConfiguration reports as an empty Optional.
     */
    public GeneratorConfig(final Content content, final List<File> includeDirs, final File outputDir) {
        this(content, includeDirs, outputDir, null);
    }

    public Content getContent() {
        return content;
    }


    /**
     * A null list is returned as null rather than as an empty list.
     */
    public List<File> getIncludeDirs() {
        if (includeDirs != null) {
            return Collections.unmodifiableList(includeDirs);
        }
        return null;
    }

    public File getOutputDir() {
        return outputDir;
    }

    public Optional<Map<String, Object>> getCustomConfiguration() {
        if (customConfiguration == null) {
            return Optional.empty();
        }
        else {
            return Optional.of(Collections.unmodifiableMap(customConfiguration));
        }
    }

}
