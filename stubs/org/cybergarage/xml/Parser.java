/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.xml.Parser, which no
 * registry serves; written from this tree's callers. Parses a document into its root Node.
 */
package org.cybergarage.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class Parser {
	public abstract Node parse(InputStream inStream) throws ParserException;

	public Node parse(String descr) throws ParserException {
		try {
			return parse(new ByteArrayInputStream(descr.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new ParserException(e);
		}
	}
}
