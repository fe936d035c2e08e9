/*
 * Checks that IcdTypeContentHandler.parse builds the full type model from robot.xml: packages,
 * constants, enums, structures, unions, exceptions and interfaces. It also checks that types are
 * resolved to shared objects, including types from an included module. The included map passed to
 * parse is filled with each parsed include, keyed by absolute path. Malformed files must fail with
 * a specific exception class and message, and includes found beside the file take precedence over
 * include directories.
 */
package elt.icd.gen.contenthandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import elt.icd.gen.GeneratorConfig;
import elt.icd.gen.ModelException;
import elt.icd.gen.model.Array;
import elt.icd.gen.model.Constant;
import elt.icd.gen.model.EnumType;
import elt.icd.gen.model.Interface;
import elt.icd.gen.model.Member;
import elt.icd.gen.model.Method;
import elt.icd.gen.model.Module;
import elt.icd.gen.model.Package;
import elt.icd.gen.model.PrimitiveType;
import elt.icd.gen.model.Structure;
import elt.icd.gen.model.Union;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

public class IcdTypeContentHandlerTest {

    /**
     * This is the same ICD module and include directory that the generator tests use.
     */
    static final File ROBOT = new File("src/test/resources/icd/robot.xml");
    static final File INCLUDES = new File("src/test/resources/icd/inc");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Called with no directories, it gives a config without include directories, so includes can
     * resolve only beside the parsed file.
     */
    private static GeneratorConfig config(File... includeDirs) {
        return new GeneratorConfig(GeneratorConfig.Content.INTERFACE, Arrays.asList(includeDirs), new File("."));
    }

    @Test
    public void parsesEveryElementIntoTheModel() throws Exception {
        final Map<String, Module> included = new HashMap<>();
        final Module module = IcdTypeContentHandler.parse(ROBOT.getPath(), config(INCLUDES), included);

        // The included module is looked up by the absolute path of the file it came from.
        final Module common = included.get(new File(INCLUDES, "common.xml").getAbsolutePath());
        assertEquals("common.xml", module.getIncludes().get(0).getHref());
        final Package robot = module.getPackages().get(0);
        // The nested package arm is stored in robot's type map under its short name, and it is the
        // module's content package rather than robot.
        final Package arm = (Package) robot.getTypes().get("arm");
        assertSame(arm, module.getContentPackage());
        // The keys come out in declaration order. Constants, the enum, structures, the union, the
        // exception and interfaces all share this one map.
        assertEquals(Arrays.asList("MAX_JOINTS", "ARM_NAME", "Mode", "Header", "Pose", "Command", "ArmFault", "Base", "Arm"),
                new java.util.ArrayList<>(arm.getTypes().keySet()));

        final Constant maxJoints = (Constant) arm.lookup("MAX_JOINTS");
        // The type resolves to the shared INT32 instance, while the value is kept as the text "6".
        assertSame(PrimitiveType.INT32, maxJoints.getType());
        assertEquals("6", maxJoints.getValue());
        assertEquals(Arrays.asList("IDLE", "MOVING"), ((EnumType) arm.lookup("Mode")).getEnums());

        final Structure header = (Structure) arm.lookup("Header");
        assertTrue(header.getMembers().get(0).isKey());
        // The label string is bounded to 16 characters, and the bound makes it not a language
        // primitive.
        assertEquals(16, ((PrimitiveType) header.getMembers().get(1).getType()).getMaxStringLength());
        assertFalse(header.getMembers().get(1).getType().isLanguagePrimitive());
        final Structure pose = (Structure) arm.lookup("Pose");
        // The base type is the very Header object, not a copy resolved by name.
        assertSame(header, pose.getBaseType());
        assertTrue(pose.isTrace());
        final List<Member> members = pose.getMembers();
        // Pose's member list starts with Header's id and label before its own members.
        assertEquals(Arrays.asList("id", "label", "origin", "joints", "history", "mode"), names(members));
        // A type from the included common module resolves to the same object that module's lookup
        // returns.
        assertSame(common.lookup("::common::Point"), members.get(2).getType());
        final Array joints = (Array) members.get(3).getType();
        // joints is fixed size with 6 elements, while history is not fixed but still reports a
        // flat size of 10.
        assertTrue(joints.isFixedSize());
        assertEquals(6, joints.getFlatSize());
        final Array history = (Array) members.get(4).getType();
        assertFalse(history.isFixedSize());
        assertEquals(10, history.getFlatSize());
        assertSame(arm.lookup("Mode"), members.get(5).getType());

        final Union command = (Union) arm.lookup("Command");
        // The discriminator is INT32, and each case value is kept as a string.
        assertSame(PrimitiveType.INT32, command.getDiscriminator());
        assertEquals("1", command.getMembers().get(0).getDiscriminatorValue());
        assertEquals("2", command.getMembers().get(1).getDiscriminatorValue());

        final Interface armIf = (Interface) arm.lookup("Arm");
        // The extended interface resolves to the Base object of the same package.
        assertSame(arm.lookup("Base"), armIf.getExtendsIf().get(0));
        final Method move = armIf.getMethods().get(1);
        assertEquals(Arrays.asList("ping", "move", "stop"), Arrays.asList(armIf.getMethods().get(0).getName(), move.getName(), armIf.getMethods().get(2).getName()));
        assertSame(pose, move.getReturnType());
        assertSame(arm.lookup("ArmFault"), move.getThrowsEx());
        assertEquals("target", move.getParameters().get(0).getName());
        assertSame(Method.MethodType.TWOWAY, move.getMethodType());
        // A method without a return type gets the Void singleton. The stop method is marked AMI
        // while move is TWOWAY.
        assertSame(elt.icd.gen.model.Void.INSTANCE, armIf.getMethods().get(2).getReturnType());
        assertSame(Method.MethodType.AMI, armIf.getMethods().get(2).getMethodType());

        // A type declared after a nested package still lands in the outer package.
        final Structure stamp = (Structure) robot.getTypes().get("Stamp");
        // The blob and timestamp members map to their C++ types in the elt::mal::types namespace.
        assertEquals("::elt::mal::types::Blob", stamp.getMembers().get(0).getType().getCppType());
        assertEquals("::elt::mal::types::Timestamp", stamp.getMembers().get(1).getType().getCppType());
        // The content description holds the raw XML of the file, including the case discriminator
        // element.
        assertTrue(module.getContentDescription().contains("<caseDiscriminator value=\"2\">"));
    }

    private static List<String> names(List<Member> members) {
        final List<String> names = new java.util.ArrayList<>();
        for (Member m : members) {
            names.add(m.getName());
        }
        return names;
    }

    /**
     * Wraps the body in a types root element and writes it to a new temporary file.
     */
    private File write(String body) throws Exception {
        final File file = tmp.newFile();
        Files.write(file.toPath(), ("<types>" + body + "</types>").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Because the catch takes any Throwable, the AssertionError from fail is caught too. It then
     * fails the exact-class check with its own message.
     */
    private void assertFails(Class<? extends Throwable> expected, String message, String body) throws Exception {
        try {
            IcdTypeContentHandler.parse(write(body).getPath(), config());
            fail("expected " + expected.getSimpleName());
        } catch (Throwable e) {
            assertSame(e.toString(), expected, e.getClass());
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void rejectsBrokenFiles() throws Exception {
        // A nonBasic member naming an undeclared type must fail with the name in the message.
        assertFails(RuntimeException.class, "unknown type: Nowhere",
                "<package name='p'><struct name='S'><member name='a' type='nonBasic' nonBasicTypeName='Nowhere'/></struct></package>");
        // Duplicate detection ignores case, so a and A clash.
        assertFails(ModelException.class, "Duplicate member A",
                "<package name='p'><struct name='S'><member name='a' type='double'/><member name='A' type='double'/></struct></package>");
        // A blob is neither a primitive nor an enum, so it cannot be a key.
        assertFails(ModelException.class, "only primitives and enums can be keys",
                "<package name='p'><struct name='S'><member name='a' type='blob' key='true'/></struct></package>");
        // Schema validation errors carry the validator's cvc-complex-type code in their message.
        assertFails(SAXException.class, "cvc-complex-type",
                "<package name='p'><struct name='S'><field name='a'/></struct></package>");
        // There are no include directories and no such file beside the input, so the include
        // cannot be resolved.
        assertFails(RuntimeException.class, "Missing include 'nothere.xml'", "<include href='nothere.xml'/>");
        // The bare value 3, without enclosing characters, is rejected.
        assertFails(RuntimeException.class, "arrayDimensions must start/end",
                "<package name='p'><struct name='S'><member name='a' type='double' arrayDimensions='3'/></struct></package>");
        // A module may declare at most one top-level package.
        assertFails(ModelException.class, "only one package per module",
                "<package name='p'/><package name='q'/>");
    }

    @Test
    public void includesResolveBesideTheFileBeforeIncludeDirectories() throws Exception {
        // Both files go in one folder, so the includes can only be found beside each other.
        final File dir = tmp.newFolder("beside");
        // The included file includes the first one back, and each is parsed once as an include.
        Files.write(new File(dir, "common.xml").toPath(), "<types><include href='main.xml'/><package name='local'/></types>".getBytes(StandardCharsets.UTF_8));
        final File main = new File(dir, "main.xml");
        Files.write(main.toPath(), "<types><include href='common.xml'/></types>".getBytes(StandardCharsets.UTF_8));
        final Map<String, Module> included = new HashMap<>();
        // INCLUDES also holds a common.xml, but the one beside main.xml is expected to win.
        IcdTypeContentHandler.parse(main.getPath(), config(INCLUDES), included);
        // The map must hold exactly the two files in the beside folder, so INCLUDES/common.xml was
        // never parsed. main.xml appears because common.xml includes it back, and the cycle ends
        // with each file parsed once.
        assertEquals(new java.util.HashSet<>(Arrays.asList(new File(dir, "common.xml").getAbsolutePath(), main.getAbsolutePath())), included.keySet());
    }
}
