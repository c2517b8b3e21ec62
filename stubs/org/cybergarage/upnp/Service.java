/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.Service, which no
 * registry serves; written from this tree's callers. A service of a device description with its
 * SCPD; getAction gives a new call of a declared action each time.
 */
package org.cybergarage.upnp;

import org.cybergarage.upnp.device.InvalidDescriptionException;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class Service {
	private Node serviceNode;
	private Node scpdNode;

	Service(Node serviceNode) {
		this.serviceNode = serviceNode;
	}

	public String getServiceType() {
		return serviceNode.getNodeValue("serviceType");
	}

	public String getServiceID() {
		return serviceNode.getNodeValue("serviceId");
	}

	String getSCPDURL() {
		return serviceNode.getNodeValue("SCPDURL");
	}

	String getControlURL() {
		return serviceNode.getNodeValue("controlURL");
	}

	Node getSCPDNode() {
		return scpdNode;
	}

	public void loadSCPD(String scpd) throws InvalidDescriptionException {
		try {
			scpdNode = new XmlPullParser().parse(scpd);
		} catch (ParserException e) {
			throw new InvalidDescriptionException(e);
		}
	}

	public Action getAction(String name) {
		Node actionListNode = (scpdNode == null) ? null : scpdNode.getNode("actionList");
		for (int n = 0; actionListNode != null && n < actionListNode.getNNodes(); n++)
			if (actionListNode.getNode(n).getNodeValue("name").equals(name))
				return new Action(actionListNode.getNode(n));
		return null;
	}
}
