/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.Icon, which no
 * registry serves; written from this tree's callers. One icon of a device description.
 */
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

public class Icon {
	private Node iconNode;

	Icon(Node iconNode) {
		this.iconNode = iconNode;
	}

	/** The icon's URL as the description gives it, often relative to the description's. */
	public String getURL() {
		return iconNode.getNodeValue("url");
	}
}
