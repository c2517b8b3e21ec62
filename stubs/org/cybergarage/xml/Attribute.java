/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.xml.Attribute, which no
 * registry serves; written from this tree's callers. One name/value pair of an XML element.
 */
package org.cybergarage.xml;

public class Attribute {
	private String name;
	private String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
