/*
 * Replacement for the CyberLink for Java UPnP library's org.cybergarage.upnp.event.EventListener,
 * which no registry serves; written from this tree's callers. Told of each state variable of an
 * event message that reaches the control point: the subscription's SID, the message's SEQ, the
 * variable's name and value.
 */
package org.cybergarage.upnp.event;

public interface EventListener {
	void eventNotifyReceived(String uuid, long seq, String varName, String value);
}
