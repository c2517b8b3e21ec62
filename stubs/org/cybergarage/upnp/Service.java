/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.Service, which no
 * registry serves; written from this tree's callers. A service of a device description with its
 * SCPD; getAction gives a new call of a declared action each time. It keeps the state variables
 * of its SCPD and the GENA subscribers of a hosted device, and sends them the evented variables
 * (all of them as a subscriber's first event, then each one that is set), in order, from a
 * thread of its own. On a control point's device it keeps the SID and timeout of the control
 * point's subscription.
 */
package org.cybergarage.upnp;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cybergarage.upnp.device.InvalidDescriptionException;
import org.cybergarage.upnp.event.Subscriber;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.parser.XmlPullParser;

public class Service {
	private Device device;
	private Node serviceNode;
	private Node scpdNode;
	private ServiceStateTable stateVariableList = new ServiceStateTable();
	private Vector<Subscriber> subscriberList = new Vector<Subscriber>();
	private ExecutorService eventSender;
	private String sid;
	private int timeout;

	Service(Device device, Node serviceNode) {
		this.device = device;
		this.serviceNode = serviceNode;
	}

	Device getDevice() {
		return device;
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

	String getEventSubURL() {
		return serviceNode.getNodeValue("eventSubURL");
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
		Node tableNode = scpdNode.getNode("serviceStateTable");
		for (int n = 0; tableNode != null && n < tableNode.getNNodes(); n++)
			stateVariableList.add(new StateVariable(this, tableNode.getNode(n)));
	}

	public ServiceStateTable getServiceStateTable() {
		return stateVariableList;
	}

	public StateVariable getStateVariable(String name) {
		for (StateVariable var : stateVariableList)
			if (var.getName().equals(name))
				return var;
		return null;
	}

	public Action getAction(String name) {
		Node actionListNode = (scpdNode == null) ? null : scpdNode.getNode("actionList");
		for (int n = 0; actionListNode != null && n < actionListNode.getNNodes(); n++)
			if (actionListNode.getNode(n).getNodeValue("name").equals(name))
				return new Action(this, actionListNode.getNode(n));
		return null;
	}

	public ActionList getActionList() {
		ActionList actionList = new ActionList();
		Node actionListNode = (scpdNode == null) ? null : scpdNode.getNode("actionList");
		for (int n = 0; actionListNode != null && n < actionListNode.getNNodes(); n++)
			actionList.add(new Action(this, actionListNode.getNode(n)));
		return actionList;
	}

	/** The SID of the control point's subscription, null before it subscribes. */
	public String getSID() {
		return sid;
	}

	void setSID(String sid) {
		this.sid = sid;
	}

	/** The seconds the control point's subscription lasts. */
	public int getTimeout() {
		return timeout;
	}

	void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	Subscriber getSubscriber(String sid) {
		for (Subscriber sub : subscriberList)
			if (sub.getSID().equals(sid))
				return sub;
		return null;
	}

	void addSubscriber(Subscriber sub) {
		subscriberList.add(sub);
	}

	void removeSubscriber(Subscriber sub) {
		subscriberList.remove(sub);
	}

	/** The first event of a new subscriber: every evented variable. */
	void sendAllStateVariables(Subscriber sub) {
		List<StateVariable> vars = new Vector<StateVariable>();
		for (StateVariable var : stateVariableList)
			if (var.isSendEvents())
				vars.add(var);
		send(sub, vars);
	}

	/** Sends the variable to each subscriber, dropping the expired ones. */
	void sendEvent(StateVariable var) {
		for (Subscriber sub : subscriberList.toArray(new Subscriber[0])) {
			if (sub.isExpired())
				subscriberList.remove(sub);
			else
				send(sub, Collections.singletonList(var));
		}
	}

	private synchronized void send(final Subscriber sub, List<StateVariable> vars) {
		Node propertySet = new Node("e:propertyset");
		propertySet.setAttribute("xmlns:e", "urn:schemas-upnp-org:event-1-0");
		for (StateVariable var : vars) {
			Node property = new Node("e:property");
			Node value = new Node(var.getName());
			value.setValue(var.getValue());
			property.addNode(value);
			propertySet.addNode(property);
		}
		final String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + propertySet;
		final long seq = sub.nextSeq();
		if (eventSender == null)
			eventSender = Executors.newSingleThreadExecutor();
		eventSender.execute(new Runnable() {
			public void run() {
				try {
					sub.post(body, seq);
				} catch (IOException e) {
					Debug.warning(e);
				}
			}
		});
	}

	/** Ends all subscriptions (the device stops). */
	synchronized void stopEvents() {
		subscriberList.clear();
		if (eventSender != null)
			eventSender.shutdown();
		eventSender = null;
	}
}
