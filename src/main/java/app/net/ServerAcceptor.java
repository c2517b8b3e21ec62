/*
 * Accepts connections on the HttpServer's socket in a loop, binds each socket to an HttpCore
 * server connection and passes it to HttpServer.processConnection, so accepting never waits on
 * request handling.
 */
package app.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;

public final class ServerAcceptor implements Runnable
{
    private ServerSocket serverSocket;
    private HttpServer server;

    public ServerAcceptor(final ServerSocket serverSocket, final HttpServer server)
    {
        this.server = server;
        this.serverSocket = serverSocket;
    }

    @Override
    public final void run()
    {
        // The shared lock keeps thread numbers unique across acceptor and processor threads.
        synchronized (HttpServer.lock)
        {
            HttpServer.threadCount += 1;
            Thread.currentThread().setName(String.format(
                    "FakeAsyncHttpServer/Acceptor[%d] - Thread #%d",
                    HttpServer.serverCount, HttpServer.threadCount));
        }

        // Accept and bind errors are ignored; the loop ends only once the thread is interrupted,
        // as shutdownNow does.
        while (!Thread.interrupted())
        {
            try
            {
                final Socket socket = serverSocket.accept();

                final DefaultHttpServerConnection conn = new FakeHttpServerConnection();
                conn.bind(socket, new BasicHttpParams());

                server.processConnection(conn);
            }
            catch (final IOException ex)
            {
            }
        }
    }
}
