package app.upnp;

import java.util.jar.Attributes;

import app.net.HtmlTag;
import app.net.HttpMessage;
import app.net.MulticastGroupManager;
import app.net.RequestListener;

/**
 * Handles property sets sent from remote services.
 */
final class PropertySetHandler implements RequestListener {
	
	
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
	PropertySetHandler(UpnpService value) {
		this.service = value;
	}
	
	
	/**************************************************************************
	 * RequestListener Implementation
	 **************************************************************************/
	
	/** @see app.net.RequestListener#onRequest(app.net.HttpMessage, app.net.HttpMessage) */
	@Override
	public final void onRequest(HttpMessage request, HttpMessage response) {
		// Initialize the arguments collection that will be created
		Attributes arguments = new Attributes();
		
		// Determine the tags in the request body
		String xml = request.getBody();
		HtmlTag tag = MulticastGroupManager.parseTags(xml.toCharArray(), 0, xml.length());
		if (MulticastGroupManager.checkTagBalance(tag) == 0) {
			// While there are potential tags to examine...
			while (tag != null) {
				// If this is the propertyset tag...
				if (tag.name.equals("propertyset")) {					
					// For each of the properties specified (ends with the tag at null)...
					for (tag = tag.firstChild; tag != null; tag = tag.nextSibling) {
						// If this is a property entry in the property set...
						if (tag.name.equals("property")) {
							// Parse out the property name and value
							arguments.putValue(tag.firstChild.name, UpnpService.getTextValue(service, tag.firstChild));
						}
					}
				} else {
					tag = tag.nextSibling;
				}
			}
		}
		
		// Parsed properties are not processed any further
		if (!arguments.isEmpty()) {
			UpnpService owner = service;
		}
	}
}
