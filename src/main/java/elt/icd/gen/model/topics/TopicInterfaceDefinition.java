/*
 * Q fixes the QoS class that each subclass accepts, so setQos and getQos need no casts.
 */
package elt.icd.gen.model.topics;

/**
 * What a pub/sub topic and a service share: address, performance, QoS and MAL blocks.
 */
public abstract class TopicInterfaceDefinition<Q extends QoS> {
	/**
	 * Created with the object and final, so getMalConfiguration never returns null; its blocks are
	 * filled through its own setters.
	 */
	private final MalConfiguration malConfiguration = new MalConfiguration();
	/**
	 * The address, performance and qos stay null until they are set.
	 */
	private AddressUri uri;
	private Performance performance;
	private Q qos;

	public AddressUri getUri() {
		return uri;
	}

	public void setUri(AddressUri uri) {
		this.uri = uri;
	}

	public Performance getPerformance() {
		return performance;
	}

	public void setPerformance(Performance performance) {
		this.performance = performance;
	}

	public Q getQos() {
		return qos;
	}

	public void setQos(Q qos) {
		this.qos = qos;
	}

	public MalConfiguration getMalConfiguration() {
		return malConfiguration;
	}
}
