/*
 * The name is fixed at construction; performance and qos stay null and configuration stays false
 * until their setters run.
 */
package elt.icd.gen.model.topics;

/**
 * One method of a service, with its own performance, QoS and configuration flag.
 */
public class Method {
	private final String name;
	/**
	 * Held apart from the owning Service's own performance and qos; nothing here copies one from
	 * the other.
	 */
	private Performance performance;
	private ServiceQoS qos;
	private boolean configuration;

	public Method(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Performance getPerformance() {
		return performance;
	}

	public void setPerformance(Performance performance) {
		this.performance = performance;
	}

	public ServiceQoS getQos() {
		return qos;
	}

	public void setQos(ServiceQoS qos) {
		this.qos = qos;
	}

	public boolean isConfiguration() {
		return configuration;
	}

	public void setConfiguration(boolean configuration) {
		this.configuration = configuration;
	}
}
