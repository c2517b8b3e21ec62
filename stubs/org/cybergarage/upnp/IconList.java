/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.IconList, which no
 * registry serves; written from this tree's callers.
 */
package org.cybergarage.upnp;

import java.util.Vector;

public class IconList extends Vector<Icon> {
}
