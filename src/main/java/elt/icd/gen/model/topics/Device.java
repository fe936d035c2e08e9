/*
 * Groups a device's definitions by kind as they are added, each list in insertion order; the
 * getters return the live lists.
 */
package elt.icd.gen.model.topics;

import java.util.ArrayList;
import java.util.List;

/**
 * A device with its pub/sub topics and services, each kept in declaration order.
 */
public class Device {
	private final String name;
	private final List<PubSubTopic> pubSubTopics = new ArrayList<>();
	private final List<Service> services = new ArrayList<>();

	public Device(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Anything that is not a PubSubTopic is cast to Service, so any other subclass of
	 * TopicInterfaceDefinition throws ClassCastException.
	 */
	public void addInterface(TopicInterfaceDefinition<? extends QoS> definition) {
		if (definition instanceof PubSubTopic) {
			pubSubTopics.add((PubSubTopic) definition);
		} else {
			services.add((Service) definition);
		}
	}

	public List<PubSubTopic> getPubSubTopics() {
		return pubSubTopics;
	}

	public List<Service> getServices() {
		return services;
	}
}
