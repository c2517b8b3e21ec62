package app.net;

import org.apache.http.HttpResponse;

/**
 * Receives the response to a request that RequestTask sent.
 */
public interface ResponseCallback
{
    void onResponse(HttpResponse response, Object state);
}
