/*
 * Replacement for the CyberLink for Java UPnP library's
 * org.cybergarage.upnp.media.server.object.DIDLLiteNode, which no registry serves; written from this
 * tree's callers. A DIDL-Lite document of content nodes.
 */
package org.cybergarage.upnp.media.server.object;

import org.cybergarage.xml.Node;

public class DIDLLiteNode extends Node {
	public DIDLLiteNode() {
		super("DIDL-Lite");
		setAttribute("xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
		setAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
		setAttribute("xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
	}

	public void addContentNode(ContentNode node) {
		addNode(node.toNode());
	}

	public String toXMLString() {
		return toString();
	}
}
