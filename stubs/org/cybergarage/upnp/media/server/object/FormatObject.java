/*
 * Replacement for the CyberLink for Java UPnP library's
 * org.cybergarage.upnp.media.server.object.FormatObject, which no registry serves; written from
 * this tree's implementations. Describes one media file.
 */
package org.cybergarage.upnp.media.server.object;

import org.cybergarage.xml.AttributeList;

public interface FormatObject {
	String getTitle();

	String getCreator();

	AttributeList getAttributeList();
}
