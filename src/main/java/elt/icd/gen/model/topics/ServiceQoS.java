/*
 * Immutable QoS of a service: connection and reply timeouts, both in seconds as doubles and set
 * once in the constructor.
 */
package elt.icd.gen.model.topics;

public class ServiceQoS implements QoS {
	private final double connectionTimeoutSec;
	private final double replyTimeoutSec;

	public ServiceQoS(double connectionTimeoutSec, double replyTimeoutSec) {
		this.connectionTimeoutSec = connectionTimeoutSec;
		this.replyTimeoutSec = replyTimeoutSec;
	}

	public double getConnectionTimeoutSec() {
		return connectionTimeoutSec;
	}

	public double getReplyTimeoutSec() {
		return replyTimeoutSec;
	}
}
