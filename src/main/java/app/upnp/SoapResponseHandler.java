package app.upnp;

import java.util.jar.Attributes;

import org.apache.http.HttpResponse;

import app.net.HtmlTag;
import app.net.MulticastGroupManager;
import app.net.ResponseCallback;

/**
 * Handles responses received as the result of an outgoing action.
 */
final class SoapResponseHandler implements ResponseCallback {
	
	
	/**************************************************************************
	 * Private Fields
	 **************************************************************************/
	
	/**
	 * UPnP service associated with this callback
	 */
	private UpnpService service;
	
	
	/**************************************************************************
	 * Constructors
	 **************************************************************************/
	
	/**
	 * Initializes a new instance.
	 * 
	 * @param value	Service the callback is associated with
	 */
	SoapResponseHandler(UpnpService value) {
		this.service = value;
	}
	
	
	/**************************************************************************
	 * ResponseCallback Implementation
	 **************************************************************************/
	
	/**
	 * The state is the name of the action that was sent.
	 * @see app.net.ResponseCallback#onResponse(org.apache.http.HttpResponse, java.lang.Object)
	 */
	@Override
	public final void onResponse(HttpResponse response, Object state) {
		// Initialize the arguments collection
			Attributes arguments = new Attributes();
		
		// Read the bytes from the response body and prepare a string
			byte[] bytes = UpnpService.readResponseBytes(service, response);
			String xml = new String(bytes);
			HtmlTag tag;
			
		// Based on the status code of this response...
			int statusCode = response.getStatusLine().getStatusCode();
			switch (statusCode) {
				// If the request succeeded or failed...
				case 200:
				case 500:
					// Parse out the tags from the SOAP response
					tag = MulticastGroupManager.parseTags(xml.toCharArray(), 0, xml.length());
					if (MulticastGroupManager.checkTagBalance(tag) != 0) {
						break;
					}
					
					// While there are potential tags to search through...
					// (each processed element leaves the tag at null, which ends the search)
					while (tag != null) {
						// If this is the SOAP Envelope tag...
						if (tag.name.equals("Envelope")) {
							// Process each child in this envelope
							tag = tag.firstChild;
							while (tag != null) {
								// If this is the SOAP body...
								if (tag.name.equals("Body")) {
									// Process each child in the body
									tag = tag.firstChild;
									while (tag != null) {
										// If this is the response to the action requested, we have results...
										if (tag.name.equals(String.format("%sResponse", (String)state))) {
											// If there are arguments returned, prepare to parse them out
											if (tag.firstChild != null) {
												// For each of the children of the action response...
												for (tag = tag.firstChild; tag != null; tag = tag.nextSibling) {
													// Retrieve the parameter and the value and add them to the collection
													arguments.putValue(tag.name, UpnpService.getTextValue(service, tag));
												}
											} else {
												// Nothing to parse, stop searching
												tag = null;
											}
										// Otherwise if this is an error response...
										} else if (tag.name.equals("Fault")) {
											// Process each of the fault details
											tag = tag.firstChild;
											while (tag != null) {
												// If this is the detail entry...
												if (tag.name.equals("detail")) {
													// Process each of the UPnP errors
													tag = tag.firstChild;
													while (tag != null) {
														// If this is a UPnP errors element...
														if (tag.name.equals("UPnPError")) {															
															// Process each of the error details
															for (tag = tag.firstChild; tag != null; tag = tag.nextSibling) {
																// If this is an error code...
																if (tag.name.equals("errorCode")) {
																	Integer.parseInt(UpnpService.getTextValue(service, tag));
																}
															}
														} else {
															tag = tag.nextSibling;
														}
													}
												} else {
													tag = tag.nextSibling;
												}
											}
										} else {
											tag = tag.nextSibling;
										}
									}
								} else {
									tag = tag.nextSibling;
								}
							}
						} else {
							tag = tag.nextSibling;
						}
					}
					
					break;
					
				// If this is any other kind of response...
				default:
					break;
			}

		
	}
}
