/*
 * Serves one accepted connection on a pool thread. It records the connection's endpoints in the
 * server's shared context, lets HttpService read one request and dispatch it to the registered
 * handler, and then shuts the connection down.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

public final class ServerProcessor implements Runnable
{
    private HttpService service;
    private HttpServerConnection connection;
    private HttpContext context;

    public ServerProcessor(final HttpService service,
            final HttpServerConnection connection, final HttpContext context)
    {
        this.service = service;
        this.connection = connection;
        this.context = context;
    }

    @Override
    public final void run()
    {
        synchronized (HttpServer.lock)
        {
            HttpServer.threadCount += 1;
            Thread.currentThread().setName(String.format(
                    "FakeAsyncHttpServer/Processor[%d] - Thread #%d",
                    HttpServer.serverCount, HttpServer.threadCount));
        }

        // Only DefaultHttpServerConnection exposes addresses and ports; for any other connection
        // the attribute stays unset, and HttpHandlerAdapter finds null.
        if (connection instanceof DefaultHttpServerConnection)
        {
            final DefaultHttpServerConnection conn = (DefaultHttpServerConnection) connection;

            final InetAddress localAddress = conn.getLocalAddress();
            final InetAddress remoteAddress = conn.getRemoteAddress();
            final Integer localPort = conn.getLocalPort();
            final Integer remotePort = conn.getRemotePort();

            final Object clientDetails[] = new Object[] { localAddress, localPort,
                    remoteAddress, remotePort };
            // The key is this thread's hash code because HttpHandlerAdapter runs on the same
            // thread inside handleRequest and builds the same key. The array order is local
            // address, local port, remote address, remote port.
            context.setAttribute(Integer.valueOf(Thread.currentThread().hashCode()).toString(),
                    clientDetails);
        }

        // Only one request is served. I/O and protocol errors are dropped, and the connection is
        // shut down either way.
        try
        {
            service.handleRequest(connection, context);
        }
        catch (final IOException ex)
        {
        }
        catch (final HttpException ex)
        {
        }

        try
        {
            connection.shutdown();
        }
        catch (final IOException ex)
        {

        }
    }
}
