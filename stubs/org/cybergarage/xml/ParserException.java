/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.xml.ParserException, which
 * no registry serves; written from this tree's callers.
 */
package org.cybergarage.xml;

public class ParserException extends Exception {
	public ParserException(Exception e) {
		super(e);
	}
}
