/*
 * Replacement for the CyberLink for Java UPnP library's
 * org.cybergarage.upnp.device.SearchResponseListener, which no registry serves; written from this
 * tree's callers. Told of each answer to the control point's searches, once its device is in the
 * control point's device list.
 */
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public interface SearchResponseListener {
	void deviceSearchResponseReceived(SSDPPacket ssdpPacket);
}
