/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.ServiceStateTable, which no
 * registry serves; written from this tree's callers.
 */
package org.cybergarage.upnp;

import java.util.Vector;

public class ServiceStateTable extends Vector<StateVariable> {
	public StateVariable getStateVariable(int n) {
		return get(n);
	}
}
