/*
 * A small HTTP server: start binds the port and runs an accept thread, which hands each connection
 * to a thread of its own. That thread reads the request line and the headers, asks serve for a
 * Response for the path (query cut off, percent-decoded) and sends it; Response.send closes the
 * connection, so each connection carries one request. A connection is closed without a reply when
 * the request cannot be read or serve returns null. stop closes the port and ends the accept thread.
 */
package com.hpplay.happyplay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpServer {
    private final int port;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public HttpServer(int port) {
        this.port = port;
    }

    public abstract Response serve(String uri, HttpMethod method, Map header);

    public void start() throws IOException {
        this.serverSocket = new ServerSocket();
        this.serverSocket.setReuseAddress(true);
        this.serverSocket.bind(new InetSocketAddress(this.port));
        this.acceptThread = new Thread("HttpServer " + this.port) {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        new Thread() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    // the port was closed by stop
                }
            }
        };
        this.acceptThread.start();
    }

    public void stop() {
        try {
            this.serverSocket.close();
            this.acceptThread.join();
        } catch (IOException e) {
        } catch (InterruptedException e) {
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String requestLine = in.readLine();
            Map<String, String> header = new HashMap<String, String>();
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    header.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length >= 2) {
                String uri = parts[1];
                int query = uri.indexOf('?');
                if (query >= 0) {
                    uri = uri.substring(0, query);
                }
                Response response = serve(URLDecoder.decode(uri, "UTF-8"), HttpMethod.valueOf(parts[0]), header);
                if (response != null) {
                    response.send(socket.getOutputStream());
                }
            }
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
            // unknown method or a malformed escape in the path
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
