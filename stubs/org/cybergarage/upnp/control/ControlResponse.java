/*
 * Replacement for the CyberLink for Java UPnP library's
 * org.cybergarage.upnp.control.ControlResponse, which no registry serves; written from this tree's
 * callers. The SOAP envelope that a device answered an action with.
 */
package org.cybergarage.upnp.control;

import org.cybergarage.xml.Node;

public class ControlResponse {
	private Node envelopeNode;

	public ControlResponse(Node envelopeNode) {
		this.envelopeNode = envelopeNode;
	}

	/** The action's response element ("u:<name>Response"), or null when the body holds none. */
	public Node getMethodResponseNode(String name) {
		Node body = getChild(envelopeNode, "Body");
		return (body == null) ? null : getChild(body, name + "Response");
	}

	/** The child whose name without its prefix is the given one. */
	private static Node getChild(Node node, String localName) {
		for (int n = 0; n < node.getNNodes(); n++) {
			String name = node.getNode(n).getName();
			if (name.substring(name.indexOf(':') + 1).equals(localName))
				return node.getNode(n);
		}
		return null;
	}
}
