/*
 * Replacement for the CyberLink for Java UPnP library's
 * org.cybergarage.upnp.media.server.object.ContentNode, which no registry serves; written from this
 * tree's callers. One object of a content directory (a DIDL-Lite "item" or "container"): id,
 * parent id, title (its name), class and resource.
 */
package org.cybergarage.upnp.media.server.object;

import org.cybergarage.xml.Attribute;
import org.cybergarage.xml.AttributeList;
import org.cybergarage.xml.Node;

public class ContentNode {
	private String element;
	private String id = "";
	private String parentID = "";
	private String title = "";
	private String upnpClass = "";
	private String resURL;
	private String protocolInfo;
	private AttributeList resAttrList = new AttributeList();

	public ContentNode(String element) {
		this.element = element;
	}

	public String getName() {
		return title;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setParentID(String parentID) {
		this.parentID = parentID;
	}

	public void setDCTitle(String title) {
		this.title = title;
	}

	public void setClass(String upnpClass) {
		this.upnpClass = upnpClass;
	}

	public void setResource(String url, String protocolInfo, AttributeList attrList) {
		resURL = url;
		this.protocolInfo = protocolInfo;
		resAttrList = attrList;
	}

	/** A resource with no URL yet, as an item to be created is sent. */
	public void setResource(String protocolInfo) {
		setResource("", protocolInfo, new AttributeList());
	}

	Node toNode() {
		Node node = new Node(element);
		node.setAttribute("id", id);
		node.setAttribute("parentID", parentID);
		node.setAttribute("restricted", "1");
		Node titleNode = new Node("dc:title");
		titleNode.setValue(title);
		node.addNode(titleNode);
		Node classNode = new Node("upnp:class");
		classNode.setValue(upnpClass);
		node.addNode(classNode);
		if (protocolInfo != null) {
			Node resNode = new Node("res");
			resNode.setAttribute("protocolInfo", protocolInfo);
			for (Attribute attr : resAttrList)
				resNode.setAttribute(attr.getName(), attr.getValue());
			resNode.setValue(resURL);
			node.addNode(resNode);
		}
		return node;
	}
}
