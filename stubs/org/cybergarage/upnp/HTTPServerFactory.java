/*
 * Part of the replacement for the CyberLink for Java UPnP library (not one of its classes): the
 * HTTP server of the hosted devices and of the control point's event callbacks, on Apache
 * httpcore. Besides the methods of HTTP it takes the UPnP ones (SUBSCRIBE, UNSUBSCRIBE, NOTIFY),
 * and a handler can leave a task to run once its response has been sent, such as the initial event
 * of a new subscription.
 */
package org.cybergarage.upnp;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.HttpConnectionFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.HttpVersion;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.RequestLine;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.impl.io.DefaultHttpRequestParserFactory;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpRequestHandler;

final class HTTPServerFactory {
	private static final HttpRequestFactory REQUEST_FACTORY = new HttpRequestFactory() {
		public HttpRequest newHttpRequest(RequestLine line) throws MethodNotSupportedException {
			String method = line.getMethod();
			if (method.equals("SUBSCRIBE") || method.equals("UNSUBSCRIBE"))
				return new BasicHttpRequest(line);
			if (method.equals("NOTIFY"))
				return new BasicHttpEntityEnclosingRequest(line);
			return DefaultHttpRequestFactory.INSTANCE.newHttpRequest(line);
		}

		public HttpRequest newHttpRequest(String method, String uri) throws MethodNotSupportedException {
			return newHttpRequest(new BasicRequestLine(method, uri, HttpVersion.HTTP_1_1));
		}
	};

	private static class Connection extends DefaultBHttpServerConnection {
		private Runnable afterResponse;

		Connection() {
			super(8 * 1024, 8 * 1024, null, null, null, null, null,
					new DefaultHttpRequestParserFactory(null, REQUEST_FACTORY), null);
		}

		@Override
		public void flush() throws IOException {
			super.flush();
			Runnable task = afterResponse;
			afterResponse = null;
			if (task != null)
				task.run();
		}
	}

	/** A server on the port (0: a free one) that hands every request to the handler. */
	static HttpServer create(int port, HttpRequestHandler handler, String serverInfo) {
		return ServerBootstrap.bootstrap().setListenerPort(port)
				.setSocketConfig(SocketConfig.custom().setSoTimeout(30000).build())
				.setConnectionFactory(new HttpConnectionFactory<Connection>() {
					public Connection createConnection(Socket socket) throws IOException {
						Connection conn = new Connection();
						conn.bind(socket);
						return conn;
					}
				})
				.setServerInfo(serverInfo).registerHandler("*", handler).create();
	}

	/** Runs the task once the response to the request being handled has been sent. */
	static void afterResponse(HttpContext context, Runnable task) {
		((Connection) HttpCoreContext.adapt(context).getConnection()).afterResponse = task;
	}
}
