/*
 * Checks the Pebble filters and file-name helpers the generators use to turn module paths and ICD
 * type names into output file names and identifiers. Every filter is called with a null argument
 * map except the quoting filter, which reads the constant's type from its map.
 */
package elt.icd.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mitchellbosecke.pebble.extension.Filter;

import elt.icd.gen.filters.CppFullNameToPackageName;
import elt.icd.gen.filters.ModuleNameToPythonName;
import elt.icd.gen.filters.StartUpperCaseFilter;
import elt.icd.gen.filters.ToCamelCaseFilter;
import elt.icd.gen.model.PrimitiveType;

import java.util.Collections;

import org.junit.Test;

/**
 * The name rules the generators' file names and templates rest on.
 */
public class FilterTest {

    /**
     * Passes null as the argument map, so only filters that ignore their arguments can go through
     * this helper.
     */
    private static Object apply(Filter filter, Object input) {
        return filter.apply(input, null);
    }

    @Test
    public void namesAreDerivedFromModuleAndTypeNames() {
        // Traces "dir/foo.xml": the directory is dropped, the base name is capitalised because the
        // flag is true, and the suffix goes before the kept ".xml". The result is
        // "FooZpbImpl.xml".
        assertEquals("FooZpbImpl.xml", BasePebbleGenerator.getOutputFileNameFromModuleName("dir/foo.xml", null, "ZpbImpl", true));
        // With a prefix, no suffix and the flag false, the base name keeps its case and the prefix
        // goes in front.
        assertEquals("pre_foo.xml", BasePebbleGenerator.getOutputFileNameFromModuleName("foo.xml", "pre_", null, false));
        assertEquals("ModFoo", apply(new ModuleNameToPythonName(), "dir/foo.xml"));
        assertEquals("FooZpbImpl.hpp", apply(new ModulePebbleGenerator.ModuleNameToZpbHpp(), "dir/foo.xml"));
        assertEquals("foo", apply(new BasePebbleGenerator.FileBaseNameFilter(), "dir/foo.xml"));
        assertEquals("Foo", apply(new StartUpperCaseFilter(), "foo"));
        // Upper snake case, lower snake case and a name already in camel case must all come out as
        // the same camel-case name.
        assertEquals("myName", apply(new ToCamelCaseFilter(), "MY_NAME"));
        assertEquals("myName", apply(new ToCamelCaseFilter(), "my_name"));
        assertEquals("myName", apply(new ToCamelCaseFilter(), "myName"));
        // The package name drops only the last "::" segment and keeps the leading "::". The symbol
        // name drops the leading "::" and joins the remaining segments with "_".
        assertEquals("::a::b", apply(new CppFullNameToPackageName(), "::a::b::Foo"));
        assertEquals("a_b_Foo", apply(new BasePebbleGenerator.CppFqNameToSymbolName(), "::a::b::Foo"));
    }

    @Test
    public void constantsAreQuotedForEveryStringType() {
        final Filter quote = new ModulePebbleGenerator.QuoteValueIfStringType();
        // A string with a maximum length of 8 must be quoted the same way as the unbounded STRING
        // type, while an int32_t value stays bare.
        assertEquals("\"abc\"", quote.apply("abc", Collections.<String, Object>singletonMap("type", PrimitiveType.getPrimitiveType("string", 8))));
        assertEquals("\"abc\"", quote.apply("abc", Collections.<String, Object>singletonMap("type", PrimitiveType.STRING)));
        assertEquals("6", quote.apply("6", Collections.<String, Object>singletonMap("type", PrimitiveType.getPrimitiveType("int32_t"))));
    }

    @Test
    public void filtersRejectInputThatIsNotAString() {
        // Each of the six filters is fed the Integer 42. The call must fail with a
        // RuntimeException whose message matches.
        for (Filter filter : new Filter[] {new ModuleNameToPythonName(), new StartUpperCaseFilter(), new ToCamelCaseFilter(),
                new CppFullNameToPackageName(), new BasePebbleGenerator.CppFqNameToSymbolName(), new BasePebbleGenerator.FileBaseNameFilter()}) {
            try {
                apply(filter, 42);
                // fail throws an AssertionError, which the RuntimeException catch does not take.
                // The simple class name then shows which filter accepted the number.
                fail(filter.getClass().getSimpleName());
            } catch (RuntimeException e) {
                assertEquals("string input expected", e.getMessage());
            }
        }
    }
}
