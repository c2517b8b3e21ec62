package app.upnp;

import android.os.Build;

import app.net.HttpMessage;
import app.net.RequestListener;

/**
 * Handles all messages received by the HTTP server.
 */
final class UpnpRequestHandler implements RequestListener {
	
	
	/**************************************************************************
	 * Private Fields
	 **************************************************************************/
	
	/**
	 * UPnP service that owns this request handler
	 */
	private UpnpService service;
	
	
	/**************************************************************************
	 * Constructors
	 **************************************************************************/
	
	/**
	 * Initializes a new instance.
	 * 
	 * @param value	UPnP service that owns this handler
	 */
	UpnpRequestHandler(UpnpService value) {
		this.service = value;
	}
	
	
	/**************************************************************************
	 * RequestListener Implementation
	 **************************************************************************/
	
	/** @see app.net.RequestListener#onRequest(app.net.HttpMessage, app.net.HttpMessage) */
	@Override
	public final void onRequest(HttpMessage request, HttpMessage response) {
		// If the requested description file is being requested...
		if (request.uri.endsWith("/scpd.xml")) {
			// Set the content type header and set the response body to the service description
			response.setHeader("Content-Type", "text/xml");
			response.setBody(service.getDescription());
			
		// If the control URL is being requested...
		} else if (request.uri.endsWith("/control")) {
			// Save the request for the current thread
			service.context.activeRequests.put(Thread.currentThread().hashCode(), request);
			
			// Handle the control request
			UpnpService.handleControl(service, request.getHeader("SOAPACTION"), request.getBody(), response);
			
			// Remove the request again
			service.context.activeRequests.remove(Thread.currentThread().hashCode());

		// If the event URL is being requested...
		} else if (request.uri.endsWith("event")) {
			// If this is a subscription renewal or cancellation...
			if (request.getHeader("SID") != "") {
				// Get the subscription identifier
				String sid = request.getHeader("SID");
				
				// Synchronize only the subscription manipulation block
				synchronized (service.subscriptionLock) {
					// If the specified subscription exists...
					if (service.subscriptions.containsKey(sid)) {
						// An UNSUBSCRIBE ends the subscription instead of renewing it
						if (request.method.equalsIgnoreCase("UNSUBSCRIBE")) {
							service.subscriptions.remove(sid);
							response.statusCode = 200;
							response.statusMessage = "OK";
							return;
						}

						// Retrieve the timeout value, if it exists
						String timeout = request.getHeader("Timeout");
						int value = 300;

						// If a timeout was specified
						if (timeout != "") {
							// Attempt to retrieve the timeout value
							try { value = Integer.valueOf(timeout.substring(timeout.indexOf("-") + 1)); }
							catch (Exception ex) { value = 300; }
	
							// Cap the timeout value at 5 minutes
							if (value > 300) value = 300;
						}

						// Renew the subscription
						service.subscriptions.get(sid).renew(value);
						
						// Set the response details for confirmation
						response.statusCode = 200;
						response.statusMessage = "OK";
						response.setHeader("Server", String.format("Android/%s UPnP/1.0", Build.VERSION.RELEASE));
						response.setHeader("Timeout", String.format("Second-%d", value));
						response.setHeader("SID", sid);
					} else {
						// Since the SID did not map to a subscription, return an error
						response.statusCode = 412;
						response.statusMessage = "Invalid SID";
					}
				}

			// If eventing is not enabled...
			} else if (!UpnpService.isEventingEnabled(service)) {
				// Respond with an error
				response.statusCode = 500;
				response.statusMessage = "No Evented Variables";
				
			// If this is a new subscription request
			} else {
				// Parse out the callback URL from the headers
				String callback = request.getHeader("Callback");
				String callbackUrl = callback.substring(1, callback.indexOf(">"));
				
				// Retrieve the timeout value and attempt to parse it
				String timeout = request.getHeader("Timeout");
				int value = 300;
				try { value = Integer.valueOf(timeout.substring(timeout.indexOf("-") + 1)); }
				catch (Exception ex) { value = 300; }

				// Cap the timeout value at 5 minutes
				if (value > 300) value = 300;
				
				// Establish a new subscription using the supplied information
				Subscription subscription = new Subscription(value, callbackUrl);
				synchronized (service.subscriptionLock) {
					service.subscriptions.put(subscription.sid, subscription);
				}
				
				// Set the response details for confirmation
				response.statusCode = 200;
				response.statusMessage = "OK";
				response.setHeader("Server", String.format("Android/%s UPnP/1.0", Build.VERSION.RELEASE));
				response.setHeader("Timeout", String.format("Second-%d", value));
				response.setHeader("SID", subscription.sid);
				
				// Notify the new subscriber
				UpnpService.notifySubscription(service, subscription);
			}
			
		// If the requested URL does not exist...
		} else {
			// Respond that the URL is not found
			response.statusCode = 404;
			response.statusMessage = "Not Found";
		}
	}
}
