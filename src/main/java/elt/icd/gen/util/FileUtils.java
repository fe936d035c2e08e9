package elt.icd.gen.util;

import elt.icd.gen.GeneratorConfig;

import java.io.File;

import org.apache.logging.log4j.Logger;

/**
 * File name helpers shared by the content handlers and the generators.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Swaps the ending when s has it; otherwise s is returned unchanged.
     */
    public static String replaceEnding(final String s, final String ending, final String replacement) {
        if (s.endsWith(ending)) {
            // replaceEnding("a.xml", ".xml", ".h") gives "a.h". Only the ending is matched.
            return s.substring(0, s.length() - ending.length()) + replacement;
        }
        return s;
    }

    /**
     * Drops everything from the last dot on; a name without a dot is kept.
     */
    public static String removeExtension(final String name) {
        // The last dot anywhere counts, including in a folder name: "dir.v/foo" gives "dir". ".rc"
        // gives "".
        final int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    /**
     * The file name without its directories.
     */
    public static String baseName(final String path) {
        // "dir/foo.xml" gives "foo.xml", using the platform separator.
        return new File(path).getName();
    }

    /**
     * Resolves an include href: an absolute href as is, else relative to the including file's
     * directory, then relative to each include directory in order. Returns the first file that
     * exists, or null.
     */
    public static File findXmlFile(final Logger logger, final String href, final File includingFile, final GeneratorConfig config) {
        final File direct = new File(href);
        // An absolute href is never looked up in the include directories.
        if (direct.isAbsolute()) {
            return direct.isFile() ? direct : null;
        }
        // getAbsoluteFile first, because a bare name such as "a.xml" has no parent of its own.
        final File relative = new File(includingFile.getAbsoluteFile().getParentFile(), href);
        if (relative.isFile()) {
            return relative;
        }
        // With no include directories configured, only the two lookups above apply.
        if (config.getIncludeDirs() != null) {
            for (final File dir : config.getIncludeDirs()) {
                final File candidate = new File(dir, href);
                if (logger.isTraceEnabled()) {
                    logger.trace("Looking for '" + href + "' in '" + dir + "'.");
                }
                // isFile excludes folders. The first directory that has the file wins, so their
                // order matters.
                if (candidate.isFile()) {
                    return candidate;
                }
            }
        }
        return null;
    }
}
