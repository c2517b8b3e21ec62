/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.ArgumentList, which no
 * registry serves; written from this tree's callers.
 */
package org.cybergarage.upnp;

import java.util.Vector;

public class ArgumentList extends Vector<Argument> {
	public Argument getArgument(int n) {
		return get(n);
	}

	public Argument getArgument(String name) {
		for (Argument arg : this)
			if (arg.getName().equals(name))
				return arg;
		return null;
	}
}
