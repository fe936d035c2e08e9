/*
 * Immutable QoS of a pub/sub topic, with latency and deadline both in milliseconds as doubles.
 */
package elt.icd.gen.model.topics;

public class PubSubQoS implements QoS {
	private final double latencyMs;
	private final double deadlineMs;

	public PubSubQoS(double latencyMs, double deadlineMs) {
		this.latencyMs = latencyMs;
		this.deadlineMs = deadlineMs;
	}

	public double getLatencyMs() {
		return latencyMs;
	}

	public double getDeadlineMs() {
		return deadlineMs;
	}
}
