/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.xml.parser.XmlPullParser,
 * which no registry serves; written from this tree's callers. Builds Nodes with the platform's
 * XmlPullParser, not namespace-aware, so names keep their prefixes ("dc:title") and xmlns
 * declarations stay attributes; values come back unescaped.
 */
package org.cybergarage.xml.parser;

import java.io.InputStream;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlPullParser extends Parser {
	@Override
	public Node parse(InputStream inStream) throws ParserException {
		try {
			org.xmlpull.v1.XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(inStream, null);
			Node root = null;
			Node cur = null;
			StringBuilder text = new StringBuilder();
			for (int ev = xpp.getEventType(); ev != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; ev = xpp.next()) {
				if (ev == org.xmlpull.v1.XmlPullParser.START_TAG) {
					Node node = new Node(xpp.getName());
					for (int n = 0; n < xpp.getAttributeCount(); n++)
						node.setAttribute(xpp.getAttributeName(n), xpp.getAttributeValue(n));
					if (cur == null)
						root = node;
					else
						cur.addNode(node);
					cur = node;
					text.setLength(0);
				} else if (ev == org.xmlpull.v1.XmlPullParser.TEXT) {
					text.append(xpp.getText());
				} else if (ev == org.xmlpull.v1.XmlPullParser.END_TAG) {
					if (cur.getNNodes() == 0)
						cur.setValue(text.toString());
					text.setLength(0);
					cur = cur.getParentNode();
				}
			}
			return root;
		} catch (Exception e) {
			throw new ParserException(e);
		}
	}
}
