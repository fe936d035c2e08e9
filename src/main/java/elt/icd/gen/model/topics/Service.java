/*
 * A service definition whose QoS is a ServiceQoS, with name and interface fixed at construction.
 * Methods are added through the live list that getMethods returns, in insertion order.
 */
package elt.icd.gen.model.topics;

import java.util.ArrayList;
import java.util.List;

public class Service extends TopicInterfaceDefinition<ServiceQoS> {
	private final String name;
	private final String interfaceName;
	private final List<Method> methods = new ArrayList<>();

	public Service(String name, String interfaceName) {
		this.name = name;
		this.interfaceName = interfaceName;
	}

	public String getName() {
		return name;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public List<Method> getMethods() {
		return methods;
	}
}
