/*
 * Runs each code generator end to end through Generator.loadGenerator and Generator.generate on
 * the shared robot.xml test module, or on the topic file. Each test then reads the written files
 * back and looks for expected fragments of the generated text. Every generate call writes into a
 * fresh temporary folder, so one test can run two generators without mixing their output. The last
 * test checks that failures reach the caller as RuntimeExceptions with the original exception as
 * their cause.
 */
package elt.icd.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.ParseException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

/**
 * Each generator run as the command line runs it, through Generator.generate.
 */
public class GeneratorTest {

    /**
     * The path is relative to the working directory, so the tests must run from the project root.
     */
    private static final String ROBOT = "src/test/resources/icd/robot.xml";
    /**
     * This is the single include directory given to every generator run, where robot.xml's include
     * of common.xml is found.
     */
    private static final File INCLUDES = new File("src/test/resources/icd/inc");

    /**
     * JUnit creates a new temporary folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a config with the content kind, the one include directory and a new output folder,
     * then loads the generator by its class name. It returns the output folder so the caller can
     * read the results. The file list is passed as a resizable ArrayList rather than the
     * fixed-size Arrays.asList view.
     */
    private File generate(GeneratorConfig.Content content, String generatorClass, String... files) throws Exception {
        final File out = tmp.newFolder();
        final GeneratorConfig config = new GeneratorConfig(content, Collections.singletonList(INCLUDES), out);
        Generator.generate(new ArrayList<>(Arrays.asList(files)), Generator.loadGenerator(generatorClass, config));
        return out;
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * On failure the message carries both the missing fragment and the whole generated text.
     */
    private static void assertContainsAll(String text, String... parts) {
        for (String part : parts) {
            assertTrue("missing: " + part + "\n" + text, text.contains(part));
        }
    }

    @Test
    public void doxygenGeneratorWritesTheDocumentedApiHeader() throws Exception {
        // The header name comes from the module file name with its first letter raised: robot.xml
        // becomes Robot.hpp.
        final String hpp = read(generate(GeneratorConfig.Content.INTERFACE, "elt.icd.gen.impl.doc.DoxygenGenerator", ROBOT), "Robot.hpp");
        assertContainsAll(hpp, "Doxygen Generator v0.91", "@verbatim", "<member name=\"label\" type=\"string\" stringMaxLength=\"16\">",
                "#include \"Common.hpp\"", "namespace robot {", "namespace arm {",
                "enum class Mode {", "IDLE,", "MOVING",
                "struct Header {", "uint32_t id;", "id (key)", "std::string label;", "at most 16 characters",
                "struct Pose : public ::robot::arm::Header {", "::common::Point origin;", "std::vector<double> /*6*/ joints;",
                "std::vector<float> history;", "::robot::arm::Mode mode;",
                "struct Command {", "int32_t discriminator;", "pose, case 1", "double speed;", "speed, case 2",
                "struct ArmFault : public std::exception {", "std::string reason;",
                "class Arm : public virtual ::robot::arm::Base {", "virtual ::robot::arm::Pose move(::robot::arm::Pose target, double speed) = 0;",
                "@throw ::robot::arm::ArmFault", "@brief stop, asynchronous method invocation (AMI)",
                "} // namespace arm\n\n/**\n * @brief Structure ::robot::Stamp.", "::elt::mal::types::Blob data;");
        // Members of the base structure are not declared again.
        assertEquals(1, hpp.split("uint32_t id;", -1).length - 1);
    }

    @Test
    public void zpbHppGeneratorDeclaresImplClasses() throws Exception {
        // The implementation header goes under src/include and is named from the module with the
        // ZpbImpl suffix.
        final String hpp = read(generate(GeneratorConfig.Content.INTERFACE, "elt.icd.gen.impl.cpp.ZpbHppGenerator", ROBOT), "src/include/RobotZpbImpl.hpp");
        assertContainsAll(hpp, "#include \"Robot.hpp\"", "#include \"CommonZpbImpl.hpp\"", "namespace zpb {",
                "class PoseImpl : public ::robot::arm::Pose {", "uint32_t getId() const;", "void setOrigin(const ::common::Point& value);",
                "class CommandImpl : public ::robot::arm::Command {", "int32_t getDiscriminator() const;", "double m_speed;",
                "class ArmFaultImpl : public ::robot::arm::ArmFault {", "std::string getReason() const { return m_reason; }",
                "class ArmImpl : public ::robot::arm::Arm {", "explicit ArmImpl(std::shared_ptr<::robot::arm::Arm> impl);",
                "::robot::arm::Pose move(::robot::arm::Pose target, double speed) override;", "void stop() override;");
    }

    @Test
    public void zpbCppGeneratorDefinesEveryDeclaredMember() throws Exception {
        final File out = generate(GeneratorConfig.Content.INTERFACE, "elt.icd.gen.impl.cpp.ZpbCppGenerator", ROBOT);
        final String cpp = read(out, "src/RobotZpbImpl.cpp");
        assertContainsAll(cpp, "#include \"RobotZpbImpl.hpp\"",
                "auto ::robot::arm::zpb::PoseImpl::getId() const -> uint32_t {", "void ::robot::arm::zpb::PoseImpl::setMode(const ::robot::arm::Mode& value) {",
                "auto ::robot::arm::zpb::CommandImpl::getDiscriminator() const -> int32_t {",
                "::robot::arm::zpb::ArmImpl::ArmImpl(std::shared_ptr<::robot::arm::Arm> impl) : m_impl(impl) {",
                "auto ::robot::arm::zpb::ArmImpl::move(::robot::arm::Pose target, double speed) -> ::robot::arm::Pose {",
                "return m_impl->move(target, speed);", "auto ::robot::zpb::StampImpl::getTime() const -> ::elt::mal::types::Timestamp {");
        // Each out-of-line declaration of the header has its definition.
        final String hpp = read(generate(GeneratorConfig.Content.INTERFACE, "elt.icd.gen.impl.cpp.ZpbHppGenerator", ROBOT), "src/include/RobotZpbImpl.hpp");
        // Matches a method name followed by a parenthesised list, optional const or override, and
        // a closing semicolon on the same line. Inline bodies such as getReason() const { ... }
        // end in a brace, so they are not counted as declarations.
        final Matcher declared = Pattern.compile("\\s(\\w+)\\(.*\\)( const)?( override)?;").matcher(hpp);
        int count = 0;
        while (declared.find()) {
            // Definitions are qualified with the class name, so "Impl::getId(" finds
            // "PoseImpl::getId(". The constructor ArmImpl is found as "ArmImpl::ArmImpl(".
            assertTrue(declared.group(1), cpp.contains("Impl::" + declared.group(1) + "("));
            count++;
        }
        // Pinning the total means a header that loses or gains declarations fails here, even if
        // every remaining one has a definition.
        assertEquals(32, count);
    }

    @Test
    public void pythonBindingHppGeneratorDeclaresTrampolines() throws Exception {
        // The binding header is named Mod plus the capitalised module name and goes under src.
        final String hpp = read(generate(GeneratorConfig.Content.INTERFACE, "elt.icd.gen.impl.python.PythonBindingHppGenerator", ROBOT), "src/ModRobot.hpp");
        assertContainsAll(hpp, "#include <pybind11/pybind11.h>", "#include \"Robot.hpp\"", "#include \"Common.hpp\"", "#ifndef ICD_PYMOD_NO_RR",
                "class PyArm : public ::robot::arm::Arm {",
                "PYBIND11_OVERRIDE_PURE(::robot::arm::Pose, ::robot::arm::Arm, move, target, speed);",
                "Python class Command, properties discriminator pose (case 1) speed (case 2).");
    }

    @Test
    public void pythonBindingCppGeneratorSplitsEachTypeIntoItsOwnFile() throws Exception {
        // All binding sources, including the split-off files, are written to the src subfolder of
        // the output.
        final File src = new File(generate(GeneratorConfig.Content.INTERFACE, "elt.icd.gen.impl.python.PythonBindingCppGenerator", ROBOT), "src");
        // The .orig file keeps the unsplit module, including the submodule setup and the constants
        // set as attributes.
        final String orig = read(src, "ModRobot.cpp.orig");
        assertContainsAll(orig, "PYBIND11_MODULE(ModRobot, m) {", "py::module::import(\"ModCommon\");",
                "py::module mod_robot_arm = mod_robot.def_submodule(\"arm\", \"Package ::robot::arm\");",
                "mod_robot_arm.attr(\"MAX_JOINTS\") = 6;", "mod_robot_arm.attr(\"ARM_NAME\") = \"left\";");
        final String module = read(src, "ModRobot.cpp");
        // The rewritten module no longer contains any py-split marker comment.
        assertFalse(module.contains("// py-split;"));
        // The bind functions are numbered from 1 in declaration order, so index i+1 of this array
        // names the type in bind_Robot_%04d. For example, i = 3 gives bind_Robot_0003, which binds
        // Pose.
        final String[] bound = {"Mode", "Header", "Pose", "Command", "ArmFault", "Base", "Arm", "Stamp"};
        for (int i = 1; i <= bound.length; i++) {
            final String function = String.format("bind_Robot_%04d", i);
            // Only the last entry, Stamp, belongs to the outer package robot, so its function
            // receives mod_robot. All the others receive mod_robot_arm.
            final String var = i == bound.length ? "mod_robot" : "mod_robot_arm";
            // The module must declare each function extern and call it with the matching submodule
            // variable.
            assertContainsAll(module, "extern void " + function + "(py::module module);", "  " + function + "(" + var + ");");
            assertContainsAll(read(src, function + ".cpp"), "#include \"ModRobot.hpp\"", "void " + function + "(py::module " + var + ")",
                    "(" + var + ", \"" + bound[i - 1] + "\")");
        }
        // There is no ninth file, so the two constants do not get bind files of their own.
        assertFalse(new File(src, String.format("bind_Robot_%04d.cpp", bound.length + 1)).exists());
        assertContainsAll(read(src, "bind_Robot_0003.cpp"), "py::class_<::robot::arm::Pose, ::robot::arm::Header>",
                ".def_readwrite(\"origin\", &::robot::arm::Pose::origin)");
        // The exception is registered under its name with an Error suffix.
        assertContainsAll(read(src, "bind_Robot_0005.cpp"), "py::register_exception<::robot::arm::ArmFault>(mod_robot_arm, \"ArmFaultError\");");
        // Arm is held by a shared_ptr and bound with Base as its base class. The file must end by
        // closing the statement chain and the function body.
        assertContainsAll(read(src, "bind_Robot_0007.cpp"), "std::shared_ptr<::robot::arm::Arm>, ::robot::arm::Base>",
                ".def(\"move\", &::robot::arm::Arm::move, \"Returns ::robot::arm::Pose, raises ArmFaultError.\", py::arg(\"target\"), py::arg(\"speed\"))",
                "asynchronous method invocation (AMI)", ";\n\n}\n");
    }

    @Test
    public void topicGeneratorWritesAnImportablePythonModule() throws Exception {
        // The topic generator writes src/Main_topics.py for main_topics.xml, capitalising the
        // first letter.
        final File out = generate(GeneratorConfig.Content.TOPIC, "elt.icd.gen.impl.python.TopicGenerator", "src/test/resources/topics/main_topics.xml");
        final String py = read(out, "src/Main_topics.py");
        // Values come out as Python literals, using True, False and None. The DDS and ZPB
        // configurations are embedded as raw triple-quoted strings.
        assertContainsAll(py, "Topic Python Generator v0.92", "import Common_topics\n", "class Arm:", "name = 'arm'",
                "'topic_name': 'pose',", "'topic_type': 'robot::arm::Pose',", "'address_uri': 'dds.ps://1/pose',",
                "'qos': {'latency_ms': 2.5, 'deadline_ms': 10.0},", "'performance': {'rate_hz': 100.0, 'latency_ms': 5, 'synchronous': True},",
                "'dds': r'''<dds>", "<profile name=\"fast\" depth=\"1\"></profile>", "'zpb': None",
                "'name': 'control',", "'interface': 'robot::arm::Arm',", "'address_uri': 'zpb.rr://localhost:5002/arm',",
                "'qos': {'connection_timeout_sec': 3.0, 'reply_timeout_sec': 1.5},", "'synchronous': False",
                "{'name': 'move', 'performance': {'rate_hz': 1.0, 'latency_ms': 100, 'synchronous': False}, 'qos': {'connection_timeout_sec': 2.0, 'reply_timeout_sec': 30.0}, 'is_configuration': False},",
                "{'name': 'setLimit', 'performance': None, 'qos': None, 'is_configuration': True},",
                "'zpb': r'''<zpb><timeout ms=\"7\"></timeout></zpb>'''");
    }

    /**
     * assertSame on the cause's exact class means a subclass of the expected exception does not
     * pass.
     */
    private void assertCause(Class<? extends Throwable> cause, GeneratorConfig.Content content, String generator, String file) throws Exception {
        try {
            generate(content, generator, file);
            fail("expected a failure");
        } catch (RuntimeException e) {
            assertSame(String.valueOf(e.getCause()), cause, e.getCause().getClass());
        }
    }

    /**
     * Wraps the body in a struct S inside package p, written to a new temporary file, and returns
     * its path.
     */
    private String write(String body) throws Exception {
        final File file = tmp.newFile();
        Files.write(file.toPath(), ("<types><package name='p'><struct name='S'>" + body + "</struct></package></types>").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void failuresCarryTheCauseThatMainMapsToItsExitCode() throws Throwable {
        final GeneratorConfig.Content icd = GeneratorConfig.Content.INTERFACE;
        final String doxygen = "elt.icd.gen.impl.doc.DoxygenGenerator";
        // A missing input file must surface as a FileNotFoundException cause, for both interface
        // and topic files.
        assertCause(FileNotFoundException.class, icd, doxygen, "src/test/resources/icd/nothere.xml");
        assertCause(FileNotFoundException.class, GeneratorConfig.Content.TOPIC, "elt.icd.gen.impl.python.TopicGenerator", "src/test/resources/topics/nothere_topics.xml");
        // A field element is not allowed by the schema inside a struct, so validation fails with a
        // SAXException.
        assertCause(SAXException.class, icd, doxygen, write("<field name='a'/>"));
        // Two members named a in one struct must be rejected by the model as a ModelException,
        // whatever their types.
        assertCause(ModelException.class, icd, doxygen, write("<member name='a' type='double'/><member name='a' type='float'/>"));
        try {
            // Given only a generator name and no files, unguardedMain must throw the
            // ParseException itself rather than wrapping it.
            Generator.unguardedMain(new String[] {"elt.icd.gen.impl.doc.DoxygenGenerator"});
            fail("expected a ParseException");
        } catch (ParseException e) {
            assertEquals("no generator and files specified", e.getMessage());
        }
    }
}
