/*
 * Runs the command-line code generator: it reads options and positional arguments, builds one
 * GeneratorConfig and creates each named generator class by reflection. It then works in two
 * phases. First, every input file is parsed into a Module or a Topics object, depending on the
 * config's content mode. Only after all files parse does each generator get each model. A parse or
 * processing failure stops the run with a RuntimeException that keeps the original exception as
 * its cause, and main turns that cause into a process exit code.
 */
package elt.icd.gen;

import elt.icd.gen.contenthandlers.IcdTypeContentHandler;
import elt.icd.gen.contenthandlers.TopicContentHandler;
import elt.icd.gen.model.topics.Topics;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.xml.sax.SAXException;

public class Generator {

    public static final String VERSION = "1.11";

    /**
     * Every message is guarded by isInfoEnabled, so it is not built when info logging is off; the
     * root level this logger follows is changed by --verbose and --quiet in unguardedMain.
     */
    private static final Logger logger = LogManager.getLogger(Generator.class.getName());
    private static final String HELP_OPTION = "help";
    private static final String VERBOSE_OPTION = "verbose";
    private static final String QUIET_OPTION = "quiet";
    private static final String INCLUDE_OPTION = "include";
    private static final String OUTPUT_DIR_OPTION = "output";
    private static final String LIST_OPTION = "list";
    private static final String TOPIC_OPTION = "topic";

    /**
     * The class must be loadable, have a public constructor taking a GeneratorConfig and implement
     * SpecificGenerator. Any failure, including a wrong type caught at the cast, is rethrown as a
     * RuntimeException naming the class. For an unknown name the cause is a
     * ClassNotFoundException, which matches none of main's cause checks, so the exit code is 5.
     */
    public static SpecificGenerator<?> loadGenerator(final String className, final GeneratorConfig config) {
        if (logger.isInfoEnabled()) {
            logger.info("Loading '" + className + "' generator implementation...");
        }
        try {
            final Class<?> c = Class.forName(className);
            final Constructor<?> constructor = c.getConstructor(GeneratorConfig.class);
            final SpecificGenerator<?> generator = (SpecificGenerator<?>)constructor.newInstance(config);
            if (logger.isInfoEnabled()) {
                logger.info("Loaded " + generator.getName() + " v" + generator.getVersion() + ".");
            }
            return generator;
        } catch (Throwable e) {
            throw new RuntimeException("Failed to load generator implementation (" + className + ").", e);
        }
    }

    /**
     * Convenience overload for a single generator; the content mode and config come from that
     * generator's own getConfig().
     */
    public static void generate(final List<String> modules, final SpecificGenerator<?> generator) {
        generate(modules, Collections.singletonList(generator), generator.getConfig());
    }

    /**
     * Every file is parsed before any generator's process is called, so a bad last file aborts the
     * run first. Generators form the outer loop: for generators A, B and files m1, m2 the order is
     * A/m1, A/m2, B/m1, B/m2.
     */
    public static void generate(final List<String> modules, final List<SpecificGenerator<?>> generators, final GeneratorConfig config) {
        if (logger.isInfoEnabled()) {
            logger.info("Starting parsing phase...");
        }
        if(config.getContent() == GeneratorConfig.Content.INTERFACE) {
            // One map is handed to every parse call in this run, so whatever the parser records in
            // it for one file is visible when the next file is parsed.
            final Map<String, elt.icd.gen.model.Module> importedModules = new HashMap<>();
            final List<elt.icd.gen.model.Module> parsedModules = new ArrayList<>(modules.size());
            for (final String moduleFileName : modules) {
                try {
                    final elt.icd.gen.model.Module module = IcdTypeContentHandler.parse(moduleFileName, config, importedModules);
                    parsedModules.add(module);
                } catch (Throwable e) {
                    throw new RuntimeException("Failed to parse '" + moduleFileName + "': " + e.getMessage(), e);
                }
            }
            if (logger.isInfoEnabled()) {
                logger.info("Parsing phase successfully completed, starting generation phase...");
            }
            for (final SpecificGenerator<?> generator : generators) {
                for (final elt.icd.gen.model.Module module : parsedModules) {
                    // The cast below is unchecked, so nothing verifies that the generator accepts
                    // Module objects; a mismatch shows up only when process runs, inside this try
                    // block.
                    try {
                        if (logger.isInfoEnabled()) {
                            logger.info("Executing '" + generator.getName() + "' on '" + module.getName() + "'...");
                        }
                        ((SpecificGenerator<elt.icd.gen.model.Module>)generator).process(module);
                    } catch (Throwable e) {
                        throw new RuntimeException("Failed to process '" + module.getName() + "': " + e.getMessage(), e);
                    }
                }
            }
       }
        else if(config.getContent() == GeneratorConfig.Content.TOPIC) {
            final Map<String, Topics> importedTopics = new HashMap<>();
            final List<Topics> parsedTopics = new ArrayList<>(modules.size());
            for (final String topicsFileName : modules) {
                try {
                    final Topics topics = TopicContentHandler.parse(topicsFileName, config, importedTopics);
                    // The check runs right after each file's parse, so a file parsed while the
                    // shared map is still empty is not given the map, even if later files add
                    // entries to it.
                    if (!importedTopics.isEmpty()) {
                        topics.setIncludedTopicsMap(importedTopics);
                    }
                    parsedTopics.add(topics);
                } catch (Throwable e) {
                    throw new RuntimeException("Failed to parse '" + topicsFileName + "': " + e.getMessage(), e);
                }
            }
            if (logger.isInfoEnabled()) {
                logger.info("Parsing phase successfully completed, starting generation phase...");
            }
            for (final SpecificGenerator<?> generator : generators) {
                for (final Topics topics : parsedTopics) {
                    try {
                        if (logger.isInfoEnabled()) {
                            logger.info("Executing '" + generator.getName() + "' on '" + topics.getFileName() + "'...");
                        }
                        ((SpecificGenerator<Topics>) generator).process(topics);
                    } catch (Throwable e) {
                        throw new RuntimeException("Failed to process '" + topics.getFileName() + "': " + e.getMessage(), e);
                    }
                }
            }

        }
        else {
            throw new RuntimeException("unsupported content : " + config.getContent().name());
        }
        if (logger.isInfoEnabled()) {
           logger.info("Generation phase successfully completed.");
        }
    }

    /**
     * Exceptions escape so that main can map them to exit codes. Help and list are handled before
     * logging levels are set, and both return at once. Otherwise at least two positional arguments
     * are needed: first a comma-separated list of generator class names, then the input files.
     */
    public static void unguardedMain(String[] args) throws Throwable {
        final DefaultParser parser = new DefaultParser();
        final Options options = generateOptions();
        GeneratorConfig.Content content = GeneratorConfig.Content.INTERFACE;
        final List<File> includeDirs = new ArrayList<>();
        File outputDir = null;
        try {
            final CommandLine line = parser.parse(options, args);
            if (line.hasOption(HELP_OPTION)) {
                printUsage(options);
                return;
            }
            else if (line.hasOption(LIST_OPTION)) {
                findImplementations();
                return;
            }
            if (line.hasOption(VERBOSE_OPTION)) {
                Configurator.setRootLevel(Level.TRACE);
            }
            // Checked after verbose, so passing both options leaves the root level at ERROR.
            if (line.hasOption(QUIET_OPTION)) {
                Configurator.setRootLevel(Level.ERROR);
            }
            if (logger.isInfoEnabled()) {
                logger.info("ICD Generator started, v" + VERSION);
            }
            // Each -I occurrence takes one value and getOptionValues returns them all; a value
            // that is not an existing directory is only logged at info level and dropped, not
            // treated as an error.
            if (line.hasOption(INCLUDE_OPTION)) {
                final String[] incl = line.getOptionValues(INCLUDE_OPTION);
                for (final String dir : incl) {
                    final File directory = new File(dir);
                    if (directory.isDirectory()) {
                        includeDirs.add(directory);
                    }
                    else if (logger.isInfoEnabled()) {
                        logger.info("Include directory '" + dir + "' does not exist or is not a directory.");
                    }
                }
            }
            if (!includeDirs.isEmpty()) {
                if (logger.isInfoEnabled()) {
                    logger.info("Using include directory/-ies: " + includeDirs);
                }
            }
            if (line.hasOption(OUTPUT_DIR_OPTION)) {
                final String opt = line.getOptionValue(OUTPUT_DIR_OPTION);
                final File file = new File(opt);
                // mkdirs is tried only when the path does not exist. If the path is a regular file
                // or cannot be created, outputDir stays null and the working directory is used
                // further down.
                if (file.exists() || file.mkdirs()) {
                    if (file.isDirectory()) {
                        outputDir = file;
                    }
                }
                if (outputDir == null && logger.isInfoEnabled()) {
                    logger.info("'" + opt + "' does not exist or is not a directory, using current directory.");
                }
            }
            if (line.hasOption(TOPIC_OPTION)) {
                content = GeneratorConfig.Content.TOPIC;
                if (logger.isInfoEnabled()) {
                    logger.info("Switching to topic definition generation.");
                }
            }
            // Collects the -D pairs; for example, -Dprefix=abc gives the property prefix with the
            // value abc. They are copied into customConfiguration below.
            final Properties properties = line.getOptionProperties("D");
            if (outputDir == null) {
                outputDir = Paths.get("").toAbsolutePath().toFile();
            }
            if (logger.isInfoEnabled()) {
                logger.info("Using output directory: " + outputDir);
            }
            final List<String> modules = line.getArgList();
            // For the arguments a.Gen,b.Gen x.xml y.xml, the first element is removed and split
            // into two class names, leaving x.xml and y.xml as the files. With a single argument
            // nothing runs and a ParseException is raised.
            if (modules.size() > 1) {
                final String generatorClasses = modules.remove(0);
                final String[] generators = generatorClasses.split(",");
                final Map<String, Object> customConfiguration = new HashMap<>();
                for(final String k : properties.stringPropertyNames()) {
                    customConfiguration.put(k, properties.getProperty(k));
                }
                final GeneratorConfig config = new GeneratorConfig(content, includeDirs, outputDir, customConfiguration);
                final List<SpecificGenerator<?>> instances = new ArrayList<>(generators.length);
                // All generators are created before any file is parsed, so a bad class name fails
                // the run before parsing starts.
                for(final String generator : generators) {
                    instances.add(loadGenerator(generator, config));
                }
                generate(modules, instances, config);
            }
            else {
                throw new ParseException("no generator and files specified");
            }
        }
        catch (ParseException e) {
            // Both parser errors and the missing-argument case above print usage before the
            // exception propagates; main then exits with code 1.
            printUsage(options);
            throw e;
        }
    }

    /**
     * Exit codes are 0 on success and 1 for a command-line error, whose message goes to standard
     * error. For anything else the error is logged, and only the immediate cause picks the code: 2
     * for FileNotFoundException, 3 for SAXException, 4 for ModelException, otherwise 5. The thrown
     * exception's own type is not checked, so an unwrapped ModelException gets its code from its
     * own cause.
     */
    public static void main(final String[] args) {
        try {
            unguardedMain(args);
            System.exit(0);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error(e.getMessage(), e);
            }
            if (e.getCause() instanceof FileNotFoundException) {
                System.exit(2);
            }
            else if (e.getCause() instanceof SAXException) {
                System.exit(3);
            }
            else if (e.getCause() instanceof ModelException) {
                System.exit(4);
            }
            System.exit(5);
        }
    }

    private static void printUsage(final Options options) {
        final HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("icd-gen [options] generatorClassName1,[generatorClassName2,...] [file ...]", options);
    }

    private static Options generateOptions() {
        final Option help = Option.builder("h")
                .required(false)
                .hasArg(false)
                .longOpt(HELP_OPTION)
                .desc("prints usage info and exits")
                .build();
        final Option verbose = Option.builder("v")
                .required(false)
                .hasArg(false)
                .longOpt(VERBOSE_OPTION)
                .desc("enable verbose output")
                .build();
        final Option quiet = Option.builder("q")
                .required(false)
                .hasArg(false)
                .longOpt(QUIET_OPTION)
                .desc("enable quiet output, only errors are printed out")
                .build();
        final Option include = Option.builder("I")
                .required(false)
                .longOpt(INCLUDE_OPTION)
                .hasArg()
                .desc("directory to include in ICD file search")
                .build();
        final Option output = Option.builder("o")
                .required(false)
                .longOpt(OUTPUT_DIR_OPTION)
                .hasArg()
                .desc("output directory location")
                .build();
        final Option list = Option.builder("l")
                .required(false)
                .hasArg(false)
                .longOpt(LIST_OPTION)
                .desc("searches for all generator implementations and exits")
                .build();
        final Option topic = Option.builder("t")
                .required(false)
                .hasArg(false)
                .longOpt(TOPIC_OPTION)
                .desc("generate topic definitions")
                .build();
        // hasArgs with valueSeparator splits each -Dkey=value at '=' into a key and a value, the
        // shape that getOptionProperties("D") reads back.
        final Option custom = Option.builder("D")
                .required(false)
                .argName("option=value")
                .hasArgs()
                .valueSeparator()
                .desc("define custom generator option")
                .build();
        final Options options = new Options();
        options.addOption(help);
        options.addOption(verbose);
        options.addOption(quiet);
        options.addOption(include);
        options.addOption(output);
        options.addOption(list);
        options.addOption(topic);
        options.addOption(custom);
        return options;
    }

    /**
     * Backs --list. It scans each .jar on java.class.path and loads every class whose entry path
     * starts with elt/icd/gen. For each one that constructs as a SpecificGenerator from a
     * GeneratorConfig, it logs the name and version at info level. Classes that fail to load, lack
     * that constructor or are not generators are skipped silently, as are unreadable jars;
     * classpath directories are not scanned. Each matching class is actually instantiated, so its
     * constructor runs.
     */
    public static void findImplementations() {
        final GeneratorConfig config = new GeneratorConfig(null, new ArrayList<>(), Paths.get("").toAbsolutePath().toFile());
        final String path = System.getProperty("java.class.path");
        final String[] entries = path.split(System.getProperty("path.separator"));
        for (final String entry : entries) {
            if (entry.endsWith(".jar")) {
                final File file = new File(entry);
                try (final JarInputStream is = new JarInputStream(Files.newInputStream(file.toPath()))) {
                    JarEntry jarEntry;
                    while ((jarEntry = is.getNextJarEntry()) != null) {
                        String entryName = jarEntry.getName();
                        if (entryName.startsWith("elt/icd/gen") && entryName.endsWith(".class")) {
                            try {
                                // Turns an entry path such as elt/icd/gen/Foo.class into the class
                                // name elt.icd.gen.Foo.
                                entryName = entryName.replace('/', '.');
                                entryName = entryName.substring(0, entryName.length() - ".class".length());
                                final Class<?> c = Class.forName(entryName);
                                final Constructor<?> ctor = c.getConstructor(GeneratorConfig.class);
                                final SpecificGenerator<?> instance = (SpecificGenerator<?>) ctor.newInstance(config);
                                if (logger.isInfoEnabled()) {
                                    logger.info(entryName + ": " + instance.getName() + " v" + instance.getVersion());
                                }
                            } catch (Throwable e) {
                                //ignore
                            }
                        }
                    }
                } catch (Throwable e) {
                    //ignore
                }
            }
        }
    }
}
