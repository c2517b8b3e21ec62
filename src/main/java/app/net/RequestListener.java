package app.net;

/**
 * Answers a request that HttpServer received; the response comes in as 200 OK.
 */
public interface RequestListener
{
    void onRequest(HttpMessage request, HttpMessage response);
}
