/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.xml.XML, which no registry
 * serves; written from this tree's callers and Node's needs.
 */
package org.cybergarage.xml;

public class XML {
	public static String escapeXMLChars(String input) {
		StringBuilder out = new StringBuilder();
		for (char c : input.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	public static String unescapeXMLChars(String input) {
		return input.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}
}
