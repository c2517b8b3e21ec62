package app.net;

import org.apache.http.HttpRequestFactory;
import org.apache.http.impl.DefaultHttpServerConnection;

/**
 * Server connection whose parser accepts the UPnP methods NOTIFY, SUBSCRIBE and UNSUBSCRIBE.
 */
public final class FakeHttpServerConnection extends DefaultHttpServerConnection
{
    @Override
    protected final HttpRequestFactory createHttpRequestFactory()
    {
        return new UpnpRequestFactory();
    }
}
