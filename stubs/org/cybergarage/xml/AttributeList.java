/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.xml.AttributeList, which no
 * registry serves; written from this tree's callers. The attributes of an element, in order.
 */
package org.cybergarage.xml;

import java.util.Vector;

public class AttributeList extends Vector<Attribute> {
	public Attribute getAttribute(String name) {
		for (Attribute attr : this)
			if (attr.getName().equals(name))
				return attr;
		return null;
	}
}
