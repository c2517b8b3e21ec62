/*
 * Replacement for the CyberLink for Java UPnP library's
 * org.cybergarage.upnp.media.server.object.item.dc.DcItemNode, which no registry serves; written
 * from this tree's callers. A DIDL-Lite item.
 */
package org.cybergarage.upnp.media.server.object.item.dc;

import org.cybergarage.upnp.media.server.object.ContentNode;

public class DcItemNode extends ContentNode {
	public DcItemNode() {
		super("item");
	}
}
