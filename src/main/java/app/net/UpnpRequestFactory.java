/*
 * Builds request objects for the Apache HTTP parser, giving the UPnP methods NOTIFY, SUBSCRIBE and
 * UNSUBSCRIBE their own request types before deferring to the parent factory. Both overloads use
 * the same case-insensitive match.
 */
package app.net;

import org.apache.http.HttpRequest;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.RequestLine;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;

/**
 * Helper factory class that allows us to override HTTP
 * commands that are not supported by HTTP factories.
 *
 */
public final class UpnpRequestFactory extends DefaultHttpRequestFactory
{
	/**
	 * Called by Apache HTTP parser logic to retrieve the request
	 * entity for a given HTTP method.
	 */
	public final HttpRequest newHttpRequest(String method, String uri) throws MethodNotSupportedException
	{
        // NOTIFY gets an entity-enclosing request so that its body can be read. SUBSCRIBE and
        // UNSUBSCRIBE get requests with no body. Any other method goes to the parent.
        return method.equalsIgnoreCase("notify") ? new BasicHttpEntityEnclosingRequest(method, uri) : (
                method.equalsIgnoreCase("subscribe") ? new BasicHttpRequest(method, uri) : (
                        method.equalsIgnoreCase("unsubscribe") ? new BasicHttpRequest(method, uri) : super.newHttpRequest(method, uri)));
    }
	
	/**
	 * @see newHttpRequest(method, uri)
	 */
	public final HttpRequest newHttpRequest(RequestLine request) throws MethodNotSupportedException
	{
        // This applies the same mapping to a parsed request line, so both parser entry points
        // agree. Keep the two overloads in step when you add a method.
        return request.getMethod().equalsIgnoreCase("notify") ? new BasicHttpEntityEnclosingRequest(request) : (
                request.getMethod().equalsIgnoreCase("subscribe") ? new BasicHttpRequest(request) : (
                        request.getMethod().equalsIgnoreCase("unsubscribe") ? new BasicHttpRequest(request) : super.newHttpRequest(request)));
    }
}
