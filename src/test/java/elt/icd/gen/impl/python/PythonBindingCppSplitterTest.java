/*
 * Checks PythonBindingCppSplitter on a small module marked with py-split comments. The splitter
 * keeps the input as .orig and rewrites the module. Each rr section becomes a separate bind
 * function file, and the module calls that function in the section's place. A once section with a
 * given name is kept only the first time it appears.
 */
package elt.icd.gen.impl.python;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PythonBindingCppSplitterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void onceSectionsAreKeptOnceAndRrFunctionsCloseAtTheirPop() throws Exception {
        final File dir = tmp.getRoot();
        final Path module = new File(dir, "ModT.cpp").toPath();
        final String source = String.join("\n",
                "// py-split;push;common", "#include \"ModT.hpp\"", "// py-split;pop",
                "PYBIND11_MODULE(ModT, m) {", "// py-split;pushmod;m",
                "// py-split;push;once;doc", "  m.doc() = \"T\";", "// py-split;pop",
                "// py-split;push;rr;I", "  bindI(m);",
                "// py-split;push;once;helper", "  helper(m);", "// py-split;pop",
                "// py-split;push;once;helper", "  helperAgain(m);", "// py-split;pop",
                "  moreI(m);", "// py-split;pop",
                "// py-split;push;once;doc", "  m.doc() = \"again\";", "// py-split;pop",
                "// py-split;popmod", "}", "");
        Files.write(module, source.getBytes(StandardCharsets.UTF_8));

        // The name T gives the bind function names bind_T_0001 and onward.
        new PythonBindingCppSplitter("T", module).split();

        // The .orig copy must be byte-identical to the input.
        assertEquals(source, read(dir, "ModT.cpp.orig"));
        // The include from the common section stays, the extern declaration follows it, and the
        // first doc section and the call to bind_T_0001 replace the rr section. The repeated doc
        // section is dropped.
        assertEquals(String.join("\n",
                "#include \"ModT.hpp\"",
                "extern void bind_T_0001(py::module module);",
                "PYBIND11_MODULE(ModT, m) {", "  m.doc() = \"T\";", "  bind_T_0001(m);", "}", ""), read(dir, "ModT.cpp"));
        // helperAgain is dropped as a repeated once section. moreI still belongs to the function
        // because the rr section closes only at its own pop, not at the nested one.
        assertEquals(String.join("\n",
                "// Do not use template specializations", "#define ICD_NO_TEMPLATE_SPECIALIZATIONS", "",
                "#include \"ModT.hpp\"", "", "void bind_T_0001(py::module m) {",
                "  bindI(m);", "  helper(m);", "  moreI(m);", "", "}", "// END OF GENERATED MODULE", ""), read(dir, "bind_T_0001.cpp"));
    }
}
