/*
 * Strips the directories and only the last extension before capitalizing, so "a/b.c.xml" gives
 * "ModB.c". Null or any other non-string input throws a RuntimeException.
 */
package elt.icd.gen.filters;

import com.mitchellbosecke.pebble.extension.Filter;

import elt.icd.gen.util.FileUtils;
import elt.icd.gen.util.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * The name of the Python extension module the binding builds: "dir/foo.xml" gives "ModFoo".
 */
public class ModuleNameToPythonName implements Filter {

    @Override
    public List<String> getArgumentNames() {
        return null;
    }

    @Override
    public Object apply(final Object input, final Map<String, Object> args) {
        if (input instanceof String) {
            return "Mod" + StringUtils.capitalize(FileUtils.removeExtension(FileUtils.baseName((String) input)));
        }
        throw new RuntimeException("string input expected");
    }
}
