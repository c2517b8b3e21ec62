/*
 * Sends one HTTP request on a pool thread and passes the response to a ResponseCallback together
 * with an opaque state object. Each run builds its own client with only an http socket factory and
 * with connect and socket timeouts from AsyncHttpClient.timeoutMillis, uses it for the single
 * exchange and closes it afterwards.
 */
package app.net;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Sends one request whose URI is absolute and hands the response with the state to the callback.
 */
public final class RequestTask implements Runnable
{
    /**
     * Its request line must hold an absolute URI, because run takes the target host from it.
     */
    private HttpRequest request;
    private HttpContext context;
    private Object state;
    private ResponseCallback callback;

    public RequestTask(HttpRequest request, HttpContext context, Object state, ResponseCallback callback)
    {
        this.request = request;
        this.context = context;
        this.state = state;
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        final RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(AsyncHttpClient.timeoutMillis)
                .setSocketTimeout(AsyncHttpClient.timeoutMillis).build();
        // Event callbacks are plain http, so the client gets no TLS socket factory.
        final CloseableHttpClient client = HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                .setDefaultRequestConfig(config).build();
        try
        {
            final CloseableHttpResponse response = client.execute(
                    URIUtils.extractHost(new URI(request.getRequestLine().getUri())), request, context);
            // The callback runs before response.close(), so it must read the entity inside
            // onResponse; with a null callback the response is just closed.
            if (callback != null)
            {
                callback.onResponse(response, state);
            }
            response.close();
        }
        catch (final IOException | URISyntaxException e)
        {
            // A failed connection, a timeout or a malformed URI is only printed; the callback is
            // not called.
            e.printStackTrace();
        }
        try
        {
            // Reached after success or a caught failure, so the client's connections are released
            // either way.
            client.close();
        }
        catch (final IOException e)
        {
        }
    }
}
