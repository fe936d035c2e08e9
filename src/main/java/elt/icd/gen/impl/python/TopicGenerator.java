/*
 * Generates one Python file per topics definition from the topic/python templates, rendering the
 * topic start, include and device templates between startTopics and endTopics.
 */
package elt.icd.gen.impl.python;

import com.mitchellbosecke.pebble.error.PebbleException;

import elt.icd.gen.BaseTopicGenerator;
import elt.icd.gen.GeneratorConfig;
import elt.icd.gen.model.topics.Topics;
import elt.icd.gen.util.FileUtils;
import elt.icd.gen.util.StringUtils;

public class TopicGenerator extends BaseTopicGenerator {

    public TopicGenerator(GeneratorConfig config) {
        super(config);
    }

    @Override
    public String getVersion() {
        return "0.92";
    }

    @Override
    public String getName() {
        return "Topic Python Generator";
    }

    @Override
    protected void startTopics(Topics topics) {
        // The output name comes from the topics file name through baseName, capitalize and
        // removeExtension, with .py appended, under src/. The writer must be open before
        // super.startTopics renders into it.
        createWriter(FileUtils.removeExtension(StringUtils.capitalize(FileUtils.baseName(topics.getFileName()))) + ".py", "src/");
        super.startTopics(topics);
    }

    @Override
    protected void endTopics(Topics topics) {
        // The writer is closed only after the base class has finished the topics output.
        super.endTopics(topics);
        closeWriter();
    }

    @Override
    public void compileTemplates() throws PebbleException {
        compiledStartTopics = engine.getTemplate("topic/python/startTopic");
        compiledIncludeTemplate = engine.getTemplate("topic/python/includesTemplate");
        compiledDeviceTemplate = engine.getTemplate("topic/python/deviceTemplate");
    }

}
