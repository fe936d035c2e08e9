/*
 * Cuts a C++ name at its last "::"; "Foo" gives "", and "::Foo" also gives "" because the
 * separator sits at index 0. Null or any other non-string input throws a RuntimeException.
 */
package elt.icd.gen.filters;

import com.mitchellbosecke.pebble.extension.Filter;

import java.util.List;
import java.util.Map;

/**
 * The enclosing scope of a C++ full name: "::a::b::Foo" gives "::a::b".
 */
public class CppFullNameToPackageName implements Filter {

    @Override
    public List<String> getArgumentNames() {
        return null;
    }

    @Override
    public Object apply(final Object input, final Map<String, Object> args) {
        if (input instanceof String) {
            final String name = (String) input;
            final int i = name.lastIndexOf("::");
            return i == -1 ? "" : name.substring(0, i);
        }
        throw new RuntimeException("string input expected");
    }
}
