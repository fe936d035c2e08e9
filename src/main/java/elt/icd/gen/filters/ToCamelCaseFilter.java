package elt.icd.gen.filters;

import com.mitchellbosecke.pebble.extension.Filter;

import elt.icd.gen.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * "MY_NAME" or "my_name" gives "myName"; an all upper case part is lowered first, and a name that
 * is already camel case stays as it is.
 */
public class ToCamelCaseFilter implements Filter {

    @Override
    public List<String> getArgumentNames() {
        return null;
    }

    @Override
    public Object apply(final Object input, final Map<String, Object> args) {
        if (input instanceof String) {
            final StringBuilder result = new StringBuilder();
            // split drops trailing empty parts. Leading or doubled underscores give empty parts
            // that add nothing: "__a_b" gives "aB".
            for (String part : ((String) input).split("_")) {
                // A mixed-case part is kept as written: "MY_xmlName" gives "myXmlName". Parts that
                // are only digits count as upper case.
                if (part.equals(part.toUpperCase())) {
                    part = part.toLowerCase();
                }
                if (result.length() == 0) {
                    // Only the first non-empty part is lowered at its start: "FooBar" gives
                    // "fooBar".
                    result.append(part.isEmpty() ? part : Character.toLowerCase(part.charAt(0)) + part.substring(1));
                } else {
                    result.append(StringUtils.capitalize(part));
                }
            }
            return result.toString();
        }
        throw new RuntimeException("string input expected");
    }
}
