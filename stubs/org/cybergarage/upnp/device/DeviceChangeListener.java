/*
 * Replacement for the CyberLink for Java UPnP library's
 * org.cybergarage.upnp.device.DeviceChangeListener, which no registry serves; written from this
 * tree's callers. Told when a root device enters the control point's device list (a search answer
 * or an alive announcement) and when it leaves it (a byebye announcement).
 */
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

public interface DeviceChangeListener {
	void deviceAdded(Device dev);

	void deviceRemoved(Device dev);
}
