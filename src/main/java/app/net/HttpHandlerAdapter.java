/*
 * Adapts a RequestListener to HttpCore's handler interface, and HttpServer.registerHandler
 * registers one per URI pattern. handle copies the request line, headers and body into an
 * HttpMessage and pre-fills a second HttpMessage as 200 OK. The listener may change that response,
 * and its status, headers and entity are then copied into the HttpCore response.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public final class HttpHandlerAdapter implements HttpRequestHandler
{
    private RequestListener callback;

    /**
     * The pattern is not kept; only the listener is stored.
     */
    public HttpHandlerAdapter(final String pattern, final RequestListener callback)
    {
        this.callback = callback;
    }

    public final void handle(final HttpRequest request, final HttpResponse response,
            final HttpContext context) throws HttpException, IOException
    {
        HttpMessage httpReq = new HttpMessage();
        {
            // Connection details stored by ServerProcessor under the thread's hash code
            final String clientIdentifier = Thread.currentThread().hashCode() + "";

            // The lookup finds ServerProcessor's array because ServerProcessor calls handleRequest
            // on the same thread that stored it. It is null when that connection was not a
            // DefaultHttpServerConnection.
            final Object[] clientInfo = (Object[]) context.getAttribute(clientIdentifier);

            int cinfosz = -1;
            // In that array, index 1 holds the local port and index 3 the remote port.
            if (clientInfo != null)
            {
                cinfosz = (Integer) clientInfo[1];
                cinfosz = (Integer) clientInfo[3];
            }
        }

        final RequestLine reqline = request.getRequestLine();
        httpReq.method = reqline.getMethod();
        httpReq.uri = reqline.getUri();

        final HeaderIterator it = request.headerIterator();
        while (it.hasNext())
        {
            final Header header = it.nextHeader();
            httpReq.addHeader(header.getName(), header.getValue());
        }

        // Only entity-enclosing requests get a body. The stream is read one byte at a time until
        // read returns -1, and the bytes are then copied into an array of exact size.
        if (request instanceof HttpEntityEnclosingRequest)
        {
            final InputStream content = ((HttpEntityEnclosingRequest) request).getEntity().getContent();

            final List<Byte> list = new ArrayList<Byte>();
            int r;
            do
            {
                r = content.read();
                if (r >= 0)
                {
                    list.add((byte) r);
                }
            }
            while (r >= 0);

            final byte[] buffer = new byte[list.size()];
            for (int i = 0; i < buffer.length; ++i)
            {
                buffer[i] = list.get(i);
            }

            httpReq.setBody(buffer);
        }

        // The listener starts from this 200 OK default, so it only has to set a status when it
        // wants another one.
        final HttpMessage httpResp = new HttpMessage();
        httpResp.statusCode = HttpStatus.SC_OK;
        httpResp.statusMessage = "OK";

        if (callback != null)
        {
            callback.onRequest(httpReq, httpResp);
        }


        // The status line is always HTTP/1.1, whatever version the request used. Each header value
        // comes from getHeader for its name, and an entity is set only when the message has one.
        response.setStatusLine(HttpVersion.HTTP_1_1, httpResp.statusCode, httpResp.statusMessage);
        final Enumeration<String> headers = httpResp.headers.keys();
        while (headers.hasMoreElements())
        {
            final String name = headers.nextElement();
            final String value = httpResp.getHeader(name);
            response.addHeader(name, value);
        }
        final HttpEntity responseBody = httpResp.getEntity();
        if (responseBody != null)
        {
            response.setEntity(responseBody);
        }
    }
}
