/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.xml.Node, which no registry
 * serves; written from this tree's callers. One XML element: name (with its prefix), attributes,
 * child elements and the unescaped text of a leaf; toString() serialises it as XML.
 */
package org.cybergarage.xml;

import java.util.Vector;

public class Node {
	private String name;
	private String value = "";
	private Node parentNode;
	private AttributeList attrList = new AttributeList();
	private Vector<Node> nodeList = new Vector<Node>();

	public Node(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Node getParentNode() {
		return parentNode;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = (value == null) ? "" : value;
	}

	public int getNNodes() {
		return nodeList.size();
	}

	public Node getNode(int n) {
		return nodeList.get(n);
	}

	public Node getNode(String name) {
		for (Node node : nodeList)
			if (node.getName().equals(name))
				return node;
		return null;
	}

	public void addNode(Node node) {
		node.parentNode = this;
		nodeList.add(node);
	}

	/** The value of the named child, or "" when there is none. */
	public String getNodeValue(String name) {
		Node node = getNode(name);
		return (node == null) ? "" : node.getValue();
	}

	public Attribute getAttribute(String name) {
		return attrList.getAttribute(name);
	}

	public String getAttributeValue(String name) {
		Attribute attr = getAttribute(name);
		return (attr == null) ? "" : attr.getValue();
	}

	public int getAttributeIntegerValue(String name) {
		try {
			return Integer.parseInt(getAttributeValue(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setAttribute(String name, String value) {
		Attribute attr = getAttribute(name);
		if (attr == null)
			attrList.add(new Attribute(name, value));
		else
			attr.setValue(value);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append('<').append(name);
		for (Attribute attr : attrList)
			buf.append(' ').append(attr.getName()).append("=\"").append(XML.escapeXMLChars(attr.getValue())).append('"');
		buf.append('>');
		buf.append(XML.escapeXMLChars(value));
		for (Node node : nodeList)
			buf.append(node.toString());
		return buf.append("</").append(name).append('>').toString();
	}
}
