/*
 * Checks that TopicContentHandler.parse reads a topics file into devices, each with pub/sub topics
 * and services, along with their URIs, QoS, performance figures, raw MAL configuration and
 * per-method overrides. The included topics file is collected into the map passed to parse.
 */
package elt.icd.gen.contenthandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import elt.icd.gen.GeneratorConfig;
import elt.icd.gen.model.topics.Device;
import elt.icd.gen.model.topics.Method;
import elt.icd.gen.model.topics.PubSubTopic;
import elt.icd.gen.model.topics.Service;
import elt.icd.gen.model.topics.Topics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TopicContentHandlerTest {

    @Test
    public void parsesDevicesWithTheirTopicsAndServices() throws Exception {
        // There are no include directories, so common_topics.xml must be found beside
        // main_topics.xml.
        final GeneratorConfig config = new GeneratorConfig(GeneratorConfig.Content.TOPIC, new ArrayList<>(), new File("."));
        final Map<String, Topics> included = new HashMap<>();
        final Topics topics = TopicContentHandler.parse("src/test/resources/topics/main_topics.xml", config, included);

        assertEquals("common_topics.xml", topics.getIncludes().get(0).getHref());
        // The only included file declares the clock device.
        assertEquals("clock", included.values().iterator().next().getDevices().iterator().next().getName());
        final Device arm = topics.getDevices().iterator().next();
        assertEquals("arm", arm.getName());

        final PubSubTopic pose = arm.getPubSubTopics().get(0);
        assertEquals("pose", pose.getTopicName());
        assertEquals("robot::arm::Pose", pose.getTopicType());
        // The address is wrapped in an object whose getUri returns the text unchanged.
        assertEquals("dds.ps://1/pose", pose.getUri().getUri());
        // A delta of 0 demands the exact parsed double values.
        assertEquals(2.5, pose.getQos().getLatencyMs(), 0);
        assertEquals(10, pose.getQos().getDeadlineMs(), 0);
        assertEquals(100, pose.getPerformance().getRateHz(), 0);
        // The performance latency is an integer, unlike the QoS latency.
        assertEquals(5, pose.getPerformance().getLatencyMs());
        assertTrue(pose.getPerformance().isSynchronous());
        // The DDS block is kept as raw XML text, so the whitespace before each tag is collapsed
        // before comparing.
        assertEquals("<dds><profile name=\"fast\" depth=\"1\"></profile></dds>", pose.getMalConfiguration().getDds().replaceAll("\\s+<", "<"));
        // A topic without a ZPB block has null for it.
        assertNull(pose.getMalConfiguration().getZpb());

        final Service control = arm.getServices().get(0);
        assertEquals("control", control.getName());
        assertEquals("robot::arm::Arm", control.getInterfaceName());
        assertEquals("zpb.rr://localhost:5002/arm", control.getUri().getUri());
        assertEquals(3, control.getQos().getConnectionTimeoutSec(), 0);
        assertEquals(1.5, control.getQos().getReplyTimeoutSec(), 0);
        assertFalse(control.getPerformance().isSynchronous());
        // The ZPB configuration of a service is stored as its raw XML text.
        assertEquals("<zpb><timeout ms=\"7\"></timeout></zpb>", control.getMalConfiguration().getZpb());
        // Methods carry their own performance and QoS, which override the service-level values,
        // such as a reply timeout of 30 seconds against 1.5.
        final Method move = control.getMethods().get(0);
        assertEquals("move", move.getName());
        assertEquals(100, move.getPerformance().getLatencyMs());
        assertEquals(30, move.getQos().getReplyTimeoutSec(), 0);
        assertFalse(move.isConfiguration());
        // The second method is marked as a configuration method.
        assertTrue(control.getMethods().get(1).isConfiguration());
    }
}
