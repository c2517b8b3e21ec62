/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.UPnP, which no
 * registry serves; written from this tree's callers.
 */
package org.cybergarage.upnp;

import org.cybergarage.xml.Parser;
import org.cybergarage.xml.parser.XmlPullParser;

public class UPnP {
	public static Parser getXMLParser() {
		return new XmlPullParser();
	}
}
