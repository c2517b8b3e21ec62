/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.ServiceList, which no
 * registry serves; written from this tree's callers.
 */
package org.cybergarage.upnp;

import java.util.Vector;

public class ServiceList extends Vector<Service> {
	public Service getService(int n) {
		return get(n);
	}
}
