/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.ActionList, which no
 * registry serves; written from this tree's callers.
 */
package org.cybergarage.upnp;

import java.util.Vector;

public class ActionList extends Vector<Action> {
	public Action getAction(int n) {
		return get(n);
	}
}
