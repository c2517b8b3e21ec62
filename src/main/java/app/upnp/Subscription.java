package app.upnp;

import java.util.Date;
import java.util.UUID;

/**
 * Represents a GENA event subscription.
 */
public final class Subscription {
		
	
	/*************************************************************************
	 * Protected Fields
	 *************************************************************************/
	
	/**
	 * URL of subscriber for notification
	 */
	protected String callbackUrl;
	
	/**
	 * Unique subscription identifier (uuid:...)
	 */
	protected String sid;

	
	/**************************************************************************
	 * Private Fields
	 **************************************************************************/
	
	/**
	 * Subscription timeout in milliseconds, counted from last receipt/renewal
	 */
	private long timeoutMillis;
	
	/**
	 * Time of last receipt/renewal
	 */
	private long lastRenewMillis;
	
	/**
	 * Event number counter 
	 */
	private int eventKey;
	
		
	/**************************************************************************
	 * Protected Methods
	 **************************************************************************/
	
	/**
	 * Initializes a new instance.
	 * 
	 * @param timeout	Timeout of subscription, in seconds
	 * @param url	Subscriber callback URL
	 */
	protected Subscription(int timeout, String url) {
		// Initialize all fields
		timeoutMillis = timeout * 1000;
		lastRenewMillis = (new Date()).getTime();
		callbackUrl = url;
		eventKey = 0;

		// Assign unique subscription identifier
		sid = String.format("uuid:%s", UUID.randomUUID().toString());
	}

	/**
	 * Generates the next event counter.
	 * 
	 * @return		New event key value
	 */
	protected final int nextEventKey() {
		synchronized (this) { return eventKey++; }
	}
	
	/**
	 * Resets time of last renewal.
	 * 
	 * @param timeout	Timeout of subscription, in seconds
	 */
	protected final void renew(int timeout) {
		// Reset the expiration time
		synchronized (this) {
			if (timeout > 0) timeoutMillis = timeout * 1000;
			lastRenewMillis = (new Date()).getTime();
		}
	}
	
	/**
	 * Identifies if subscription has not expired.
	 * 
	 * @return	True if subscription is not expired
	 */
	protected final boolean isActive() {
		synchronized (this) {
			return (new Date()).getTime() - lastRenewMillis < timeoutMillis;
		}
	}
}
