/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.Argument, which no
 * registry serves; written from this tree's callers. One argument of an action, as its SCPD
 * declares it, with the value of one call.
 */
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

public class Argument {
	private Node argumentNode;
	private String value = "";

	public Argument(Node argumentNode) {
		this.argumentNode = argumentNode;
	}

	public String getName() {
		return argumentNode.getNodeValue("name");
	}

	public boolean isOutDirection() {
		return "out".equalsIgnoreCase(argumentNode.getNodeValue("direction"));
	}

	public String getRelatedStateVariableName() {
		return argumentNode.getNodeValue("relatedStateVariable");
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
