/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.StateVariable, which
 * no registry serves; written from this tree's callers and the hosted devices' needs. A state
 * variable of a service's SCPD with its current value, at first the SCPD's defaultValue; setting
 * the value of an evented variable sends it to the service's subscribers.
 */
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

public class StateVariable {
	private Service service;
	private Node stateVariableNode;
	private String value;

	StateVariable(Service service, Node stateVariableNode) {
		this.service = service;
		this.stateVariableNode = stateVariableNode;
		value = stateVariableNode.getNodeValue("defaultValue");
	}

	public String getName() {
		return stateVariableNode.getNodeValue("name");
	}

	public boolean isSendEvents() {
		return "yes".equalsIgnoreCase(stateVariableNode.getAttributeValue("sendEvents"));
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
		if (isSendEvents())
			service.sendEvent(this);
	}
}
