/*
 * Renders one Topics model through three templates into a writer that must already be open, since
 * process neither opens nor closes one. startTopics resets the shared context, binds the custom
 * options, the topics and the generator, and renders the start template. Each include and device
 * is then bound under its own name only while its template renders. endTopics clears the context
 * again.
 */
package elt.icd.gen;

import com.mitchellbosecke.pebble.extension.AbstractExtension;
import com.mitchellbosecke.pebble.extension.Extension;
import com.mitchellbosecke.pebble.extension.Filter;
import com.mitchellbosecke.pebble.template.PebbleTemplate;

import elt.icd.gen.filters.StartUpperCaseFilter;
import elt.icd.gen.model.Include;
import elt.icd.gen.model.topics.Device;
import elt.icd.gen.model.topics.Topics;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders a topics model: the start template, the include template per include, the device
 * template per device. Subclasses fill the compiled templates in compileTemplates.
 */
public abstract class BaseTopicGenerator extends BasePebbleGenerator<Topics> {

    /**
     * Assigned in compileTemplates, which the BasePebbleGenerator constructor runs; these fields
     * have no initializer, so the assigned values survive the constructor. A template left null
     * renders nothing.
     */
    protected PebbleTemplate compiledStartTopics;
    protected PebbleTemplate compiledIncludeTemplate;
    protected PebbleTemplate compiledDeviceTemplate;

    public BaseTopicGenerator(final GeneratorConfig config) {
        super(config);
    }

    @Override
    public Extension getExtension() {
        return new AbstractExtension() {
            @Override
            public Map<String, Filter> getFilters() {
                // A new map on each call; the version filter expects the generator bound in
                // startTopics and turns it into its name and version.
                final Map<String, Filter> map = new HashMap<>();
                map.put("version", new BasePebbleGenerator.VersionFilter());
                map.put("fileBaseName", new BasePebbleGenerator.FileBaseNameFilter());
                map.put("startCapitalized", new StartUpperCaseFilter());
                return map;
            }
        };
    }

    @Override
    public void process(final Topics topics) {
        startTopics(topics);
        for (final Include include : topics.getIncludes()) {
            applyTemplate(compiledIncludeTemplate, "include", include);
        }
        for (final Device device : topics.getDevices()) {
            applyTemplate(compiledDeviceTemplate, "device", device);
        }
        endTopics(topics);
    }

    protected void startTopics(final Topics topics) {
        context.clear();
        putCustomConfigurationIntoContext();
        // Put after the custom options, so a -D option named topics or generator is overwritten.
        context.put("topics", topics);
        context.put("generator", this);
        applyTemplate(compiledStartTopics, null, null);
    }

    protected void endTopics(final Topics topics) {
        context.clear();
    }
}
