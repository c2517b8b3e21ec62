/*
 * Models one UPnP service and does three jobs: writing the SCPD document from its actions and
 * state variables, answering SOAP control requests by parsing the body with MulticastGroupManager
 * and calling the matching ActionHandler, and sending GENA NOTIFY messages. When setValue changes
 * an evented variable, the variable calls back through onValueChanged, which walks the
 * subscriptions under subscriptionLock and sends each active subscriber a property set through the
 * shared context's HTTP client. The context comes from UpnpDevice.addService and its client from
 * UpnpDevice.start, so events can only be sent once the device has started.
 */
package app.upnp;

import app.net.HtmlTag;
import app.net.HttpMessage;
import app.net.MulticastGroupManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A UPnP service of a device: its state variables and actions. It writes its SCPD document,
 * carries out SOAP control requests through the actions' handlers, and keeps the GENA
 * subscriptions to which a change of an evented variable is sent.
 */
public final class UpnpService
{
	/**
	 * Versioned service type, as announced and described.
	 */
	final String serviceType;
	/**
	 * Service type without version.
	 */
	public String type;
	/**
	 * Last part of the type; the service's URLs start with "/" + name + "/".
	 */
	final String name;
	/**
	 * Set by the owning device; sendEvent reads httpClient from it.
	 */
	SsdpServerContext context;
	/**
	 * Guards subscriptions during onValueChanged's walk, which also removes expired entries.
	 */
	Object subscriptionLock = new Object();
	Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
	/**
	 * Kept in the order added, which is the order of the SCPD state table and of the initial
	 * event.
	 */
	private List variables = new ArrayList();
	private List actions = new ArrayList();

	public UpnpService(String serviceType, String type)
	{
		this.serviceType = serviceType;
		this.type = type;
		// Example: type "urn:x:service:Player" gives name "Player"; a type with no ':' is used
		// whole, since lastIndexOf returns -1.
		this.name = type.substring(type.lastIndexOf(':') + 1);
	}

	/**
	 * Adds a state variable; a change of its value is sent to the subscribers when it is evented.
	 */
	public final void addVariable(StateVariable variable)
	{
		// This back-reference is what makes StateVariable.setValue call onValueChanged.
		variable.service = this;
		variables.add(variable);
	}

	public final StateVariable getVariable(String id)
	{
		for (Iterator i = variables.iterator(); i.hasNext();)
		{
			StateVariable variable = (StateVariable)i.next();
			// The first variable with that id wins; null means none matches.
			if (variable.id.equals(id))
			{
				return variable;
			}
		}
		return null;
	}

	public final void addAction(ServiceAction action)
	{
		actions.add(action);
	}

	/**
	 * Sends the new value of an evented variable to every subscriber that is still active; expired
	 * subscriptions are dropped.
	 */
	final void onValueChanged(StateVariable variable)
	{
		if (!variable.evented)
		{
			return;
		}
		// Wrapped in a one-element list so that sendEvent serves both single changes and the full
		// initial set.
		List changed = new ArrayList();
		changed.add(variable);
		synchronized (subscriptionLock)
		{
			for (Iterator i = subscriptions.values().iterator(); i.hasNext();)
			{
				Subscription subscription = (Subscription)i.next();
				if (subscription.isActive())
				{
					sendEvent(this, subscription, changed);
				}
				else
				{
					// Removing through the iterator lets expired entries go during the walk
					// without a ConcurrentModificationException.
					i.remove();
				}
			}
		}
	}

	/**
	 * The SCPD document.
	 */
	public final String getDescription()
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">");
		xml.append("<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
		for (Iterator i = actions.iterator(); i.hasNext();)
		{
			ServiceAction action = (ServiceAction)i.next();
			xml.append("<action><name>").append(escapeXml(action.name)).append("</name><argumentList>");
			for (Iterator j = action.arguments.iterator(); j.hasNext();)
			{
				ServiceRecord argument = (ServiceRecord)j.next();
				// Direction is "in" only for DeviceType.IN; anything else is written as "out".
				xml.append("<argument><name>").append(escapeXml(argument.name)).append("</name><direction>")
					.append(argument.type == DeviceType.IN ? "in" : "out").append("</direction><relatedStateVariable>")
					.append(escapeXml(argument.service.id)).append("</relatedStateVariable></argument>");
			}
			xml.append("</argumentList></action>");
		}
		xml.append("</actionList><serviceStateTable>");
		for (Iterator i = variables.iterator(); i.hasNext();)
		{
			StateVariable variable = (StateVariable)i.next();
			xml.append("<stateVariable sendEvents=\"").append(variable.evented ? "yes" : "no").append("\"><name>")
				.append(escapeXml(variable.id)).append("</name><dataType>").append(escapeXml(variable.type)).append("</dataType>");
			if (variable.defaultValue != null)
			{
				xml.append("<defaultValue>").append(escapeXml(variable.defaultValue)).append("</defaultValue>");
			}
			if (variable.allowedValues != null)
			{
				xml.append("<allowedValueList>");
				for (Iterator j = variable.allowedValues.iterator(); j.hasNext();)
				{
					xml.append("<allowedValue>").append(escapeXml((String)j.next())).append("</allowedValue>");
				}
				xml.append("</allowedValueList>");
			}
			// A range is written only when minimum is set; a null maximum then comes out empty
			// through escapeXml.
			if (variable.minimum != null)
			{
				xml.append("<allowedValueRange><minimum>").append(escapeXml(variable.minimum)).append("</minimum><maximum>")
					.append(escapeXml(variable.maximum)).append("</maximum>");
				if (variable.step != null)
				{
					xml.append("<step>").append(escapeXml(variable.step)).append("</step>");
				}
				xml.append("</allowedValueRange>");
			}
			xml.append("</stateVariable>");
		}
		xml.append("</serviceStateTable></scpd>");
		return xml.toString();
	}

	/**
	 * The text of an element, unescaped.
	 */
	static String getTextValue(UpnpService service, HtmlTag tag)
	{
		String[] text = new String[1];
		MulticastGroupManager.findClosingTagText(tag, text);
		// findClosingTagText fills the array as an out-parameter; a null result becomes "".
		return text[0] == null ? "" : MulticastGroupManager.unescapeXml(text[0]);
	}

	static byte[] readResponseBytes(UpnpService service, HttpResponse response)
	{
		try
		{
			return EntityUtils.toByteArray(response.getEntity());
		}
		catch (IOException e)
		{
			// An unreadable body reads as empty rather than failing the caller.
			return new byte[0];
		}
	}

	/**
	 * Carries out the action named in the SOAPACTION header ("serviceType#Action") with the
	 * arguments of the body's action element, and writes the SOAP response or a UPnP error.
	 */
	static void handleControl(UpnpService service, String soapAction, String body, HttpMessage response)
	{
		String actionName = soapAction.replace("\"", "");
		// Example: "\"urn:x:service:Player:1#Play\"" gives "Play"; without '#', indexOf returns -1
		// and the whole unquoted header is the name.
		actionName = actionName.substring(actionName.indexOf('#') + 1);

		ServiceAction action = null;
		for (Iterator i = service.actions.iterator(); i.hasNext();)
		{
			ServiceAction next = (ServiceAction)i.next();
			// There is no break, so if two actions share a name, the later one is used.
			if (next.name.equals(actionName))
			{
				action = next;
			}
		}

		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		xml.append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
		// These defaults stand when no action matches, giving UPnP error 401.
		int errorCode = 401;
		String errorDescription = "Invalid Action";
		if (action != null)
		{
			try
			{
				Attributes arguments = new Attributes();
				HtmlTag tag = MulticastGroupManager.parseTags(body.toCharArray(), 0, body.length());
				// Only a balanced document is walked; otherwise the handler still runs, with no
				// arguments.
				if (MulticastGroupManager.checkTagBalance(tag) == 0)
				{
					for (; tag != null; tag = tag.nextSibling)
					{
						if (tag.name.equals("Envelope"))
						{
							for (HtmlTag inner = tag.firstChild; inner != null; inner = inner.nextSibling)
							{
								if (inner.name.equals("Body") && inner.firstChild != null)
								{
									// The Body's first child is the action element, and each of
									// its children is one argument, keyed by element name.
									for (HtmlTag argument = inner.firstChild.firstChild; argument != null; argument = argument.nextSibling)
									{
										arguments.putValue(argument.name, getTextValue(service, argument));
									}
								}
							}
						}
					}
				}

				List results = new ArrayList();
				action.handler.handle(arguments, results);

				xml.append("<u:").append(actionName).append("Response xmlns:u=\"").append(service.serviceType).append("\">");
				for (Iterator i = results.iterator(); i.hasNext();)
				{
					NameValuePair result = (NameValuePair)i.next();
					// Element names are written as given and only values are escaped; a result
					// that is not a NameValuePair fails the cast and ends as error 501.
					xml.append('<').append(result.getName()).append('>').append(escapeXml(result.getValue()))
						.append("</").append(result.getName()).append('>');
				}
				xml.append("</u:").append(actionName).append("Response>");
				// Zero marks success and keeps the fault out of the envelope.
				errorCode = 0;
			}
			catch (ActionException e)
			{
				errorCode = e.code;
				errorDescription = e.getMessage();
			}
			catch (Exception e)
			{
				errorCode = 501;
				errorDescription = "Action Failed";
			}
		}
		if (errorCode != 0)
		{
			// Any UPnP error goes out as HTTP 500 with a SOAP fault holding the code and
			// description.
			response.statusCode = 500;
			response.statusMessage = "Internal Server Error";
			xml.append("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>");
			xml.append("<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>").append(errorCode);
			xml.append("</errorCode><errorDescription>").append(escapeXml(errorDescription));
			xml.append("</errorDescription></UPnPError></detail></s:Fault>");
		}
		xml.append("</s:Body></s:Envelope>");
		response.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
		response.setHeader("EXT", "");
		response.setBody(xml.toString());
	}

	static boolean isEventingEnabled(UpnpService service)
	{
		for (Iterator i = service.variables.iterator(); i.hasNext();)
		{
			if (((StateVariable)i.next()).evented)
			{
				// True as soon as one variable is evented; a service with none has nothing to
				// send.
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a new subscriber the values of all evented variables.
	 */
	static void notifySubscription(UpnpService service, Subscription subscription)
	{
		List evented = new ArrayList();
		for (Iterator i = service.variables.iterator(); i.hasNext();)
		{
			StateVariable variable = (StateVariable)i.next();
			if (variable.evented)
			{
				evented.add(variable);
			}
		}
		// Sent even when no variable is evented, as a property set with no properties.
		sendEvent(service, subscription, evented);
	}

	private static void sendEvent(UpnpService service, Subscription subscription, List variables)
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
		for (Iterator i = variables.iterator(); i.hasNext();)
		{
			StateVariable variable = (StateVariable)i.next();
			// Variable ids are used as element names unescaped; a null value becomes an empty
			// element through escapeXml.
			xml.append("<e:property><").append(variable.id).append('>').append(escapeXml(variable.value))
				.append("</").append(variable.id).append("></e:property>");
		}
		xml.append("</e:propertyset>");

		HttpMessage message = new HttpMessage();
		message.method = "NOTIFY";
		message.uri = subscription.callbackUrl;
		message.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
		message.setHeader("NT", "upnp:event");
		message.setHeader("NTS", "upnp:propchange");
		message.setHeader("SID", subscription.sid);
		message.setHeader("SEQ", String.valueOf(subscription.nextEventKey()));
		message.setBody(xml.toString());
		// The callback URL is both the request URI and the target given to sendRequest.
		service.context.httpClient.sendRequest(message, subscription.callbackUrl, null, null);
	}

	static String escapeXml(String text)
	{
		if (text == null)
		{
			return "";
		}
		// & is replaced first so that the entities added after it are not escaped again; "a<b"
		// becomes "a&lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
