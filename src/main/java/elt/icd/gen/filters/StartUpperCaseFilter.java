/*
 * Wraps StringUtils.capitalize for templates: an empty string comes back empty, while null or any
 * other non-string input throws a RuntimeException.
 */
package elt.icd.gen.filters;

import com.mitchellbosecke.pebble.extension.Filter;

import elt.icd.gen.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * "foo" gives "Foo".
 */
public class StartUpperCaseFilter implements Filter {

    @Override
    public List<String> getArgumentNames() {
        return null;
    }

    @Override
    public Object apply(final Object input, final Map<String, Object> args) {
        if (input instanceof String) {
            return StringUtils.capitalize((String) input);
        }
        throw new RuntimeException("string input expected");
    }
}
