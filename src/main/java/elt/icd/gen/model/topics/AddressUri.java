/*
 * Wraps one address URI string, and toString gives it back unchanged for templates.
 */
package elt.icd.gen.model.topics;

public class AddressUri {
	private final String uri;

	public AddressUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
