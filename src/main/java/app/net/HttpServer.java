/*
 * Runs an embedded HTTP server on HttpCore. start binds a ServerSocket and submits a
 * ServerAcceptor. The acceptor wraps each accepted socket in a connection and hands it back to
 * processConnection, which runs a ServerProcessor on the same pool. HttpService resolves each
 * request's URI through the handler registry that registerHandler fills. Every processor shares
 * the one BasicHttpContext, and the static counters and lock let acceptor and processor threads
 * number their names. getPort works only after start has bound a socket.
 */
package app.net;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.hpplay.happyplay.SessionState;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public final class HttpServer
{
    protected static int serverCount = 0;
    protected static int threadCount = 0;
    protected static Object lock = new Object();

    private ThreadPoolExecutor executor;

    private BasicHttpProcessor processor;
    private BasicHttpContext context;
    private HttpRequestHandlerRegistry handlerRegistry;
    private HttpService httpService;

    private ServerSocket serverSocket;

    public HttpServer()
    {
        // serverCount appears as the bracketed number in acceptor and processor thread names.
        serverCount += 1;

        // No rejection handler is given, so the default one applies: once 1000 threads are busy,
        // execute throws RejectedExecutionException. The acceptor holds one of these threads for
        // as long as the server runs.
        executor = new ThreadPoolExecutor(1, 1000,
                30L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());

        processor = new BasicHttpProcessor();
        context = new BasicHttpContext();

        // These interceptors add the Date, Server, Content-Length or Transfer-Encoding, and
        // Connection headers to every response.
        processor.addInterceptor(new ResponseDate());
        processor.addInterceptor(new ResponseServer());
        processor.addInterceptor(new ResponseContent());
        processor.addInterceptor(new ResponseConnControl());

        handlerRegistry = new HttpRequestHandlerRegistry();

        // HttpService uses the reuse strategy to decide keep-alive and the registry to map the
        // request URI to an HttpHandlerAdapter.
        httpService = new HttpService(processor,
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory());
        httpService.setHandlerResolver(handlerRegistry);
    }

    public final int getPort()
    {
        return serverSocket.getLocalPort();
    }

    /**
     * Returns the bound port, or -1 when neither the requested port nor a free port can be bound.
     * The port is saved as a string under "dlna_port" in the default shared preferences only when
     * port 0 was asked for or the fallback was used. For example, if start(8080) finds 8080 taken
     * and the fallback gets 41234, then "41234" is stored and 41234 is returned.
     */
    public final int start(int port)
    {
        final SessionState sessionState = SessionState.getInstance();
        try
        {
            // 100 is the backlog of pending connections.
            serverSocket = new ServerSocket(port, 100);

            if (port == 0)
            {
                final SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(sessionState.appContext)
                        .edit();
                editor.putString("dlna_port", "" + serverSocket.getLocalPort());
                editor.commit();
            }
        }
        catch (final IOException e)
        {
            // Fall back to any free port
            try
            {
                serverSocket = new ServerSocket(0, 100);

                final SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(sessionState.appContext)
                        .edit();
                editor.putString("dlna_port", "" + serverSocket.getLocalPort());
                editor.commit();
            }
            catch (final IOException e1)
            {
                return -1;
            }
        }

        // The acceptor occupies one pool thread until stop interrupts it.
        executor.execute(new ServerAcceptor(serverSocket, this));

        return serverSocket.getLocalPort();
    }

    public final void registerHandler(final String pattern, final RequestListener callback)
    {
        handlerRegistry.register(pattern, new HttpHandlerAdapter(pattern, callback));
    }

    /**
     * ServerAcceptor calls this for each accepted connection. Each connection gets its own pool
     * thread, and all of them share this.context.
     */
    protected final void processConnection(final HttpServerConnection conn)
    {
        executor.execute(new ServerProcessor(this.httpService, conn, this.context));
    }

    /**
     * Closing the socket makes a blocked accept throw. shutdownNow interrupts the pool threads,
     * and the acceptor loop sees that on its next check. A close failure is only printed, and the
     * pool is shut down anyway.
     */
    public final void stop()
    {
        try
        {
            serverSocket.close();
        }
        catch (final IOException e)
        {
            e.printStackTrace();
        }
        executor.shutdownNow();
    }
}
