/*
 * A topic definition whose QoS is a PubSubQoS; its name and type text stay null until their
 * setters are called.
 */
package elt.icd.gen.model.topics;

public class PubSubTopic extends TopicInterfaceDefinition<PubSubQoS> {
	private String topicName;
	private String topicType;

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getTopicType() {
		return topicType;
	}

	public void setTopicType(String topicType) {
		this.topicType = topicType;
	}
}
