package app.net;

/**
 * A Runnable that a blocking call holds; close() releases it so that the thread can end.
 */
public interface CancelableRunnable
{
    void close();
}
