/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.DeviceList, which no
 * registry serves; written from this tree's callers.
 */
package org.cybergarage.upnp;

import java.util.Vector;

public class DeviceList extends Vector<Device> {
	public Device getDevice(int n) {
		return get(n);
	}
}
