/*
 * An immutable record of a rate in hertz, a latency in milliseconds and whether the call is
 * synchronous, all set once in the constructor.
 */
package elt.icd.gen.model.topics;

public class Performance {
	private final double rateHz;
	private final long latencyMs;
	private final boolean synchronous;

	public Performance(double rateHz, long latencyMs, boolean synchronous) {
		this.rateHz = rateHz;
		this.latencyMs = latencyMs;
		this.synchronous = synchronous;
	}

	public double getRateHz() {
		return rateHz;
	}

	public long getLatencyMs() {
		return latencyMs;
	}

	public boolean isSynchronous() {
		return synchronous;
	}
}
