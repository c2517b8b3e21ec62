/*
 * Creates FactoryThread instances named from a prefix and a running counter, and keeps a map from
 * each thread to the Runnable it is currently running. Worker code calls associate and
 * removeCurrent on its own thread. cancelTask looks up another thread's entry, removes it, and
 * cancels it if it is a CancelableRunnable. All access to the map and the counter is synchronized
 * on the factory.
 */
package app.net;

import java.util.Hashtable;
import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory
{
    protected String prefix;
    private int threadCount;
    /**
     * Keyed by Thread. A Hashtable rejects null values, so associate(null) throws.
     */
    private Hashtable runnables;

    public NamedThreadFactory(String prefix)
    {
        this.prefix = prefix;
        this.threadCount = 1;
        this.runnables = new Hashtable();
    }

    public final void removeCurrent()
    {
        synchronized(this)
        {
            runnables.remove(Thread.currentThread());
        }
    }

    public final void associate(Runnable runnable)
    {
        synchronized(this)
        {
            runnables.put(Thread.currentThread(), runnable);
        }
    }

    protected final void cancelTask(Thread thread)
    {
        Runnable runnable;

        synchronized(this)
        {
            // The entry is taken and removed under the lock, but cancel runs outside it, so a slow
            // cancel does not block associate or removeCurrent.
            runnable = (Runnable)runnables.get(thread);
            runnables.remove(thread);
        }

        if (runnable != null)
        {
            if (runnable instanceof CancelableRunnable)
            {
                ((CancelableRunnable)runnable).close();
            }
        }
    }

    public final Thread newThread(Runnable runnable)
    {
        synchronized(this)
        {
            FactoryThread thread = new FactoryThread(this, runnable);
            // The counter starts at 1, so names read "prefix - Thread #1", then "prefix - Thread
            // #2", and so on.
            thread.setName(String.format("%s - Thread #%d", this.prefix, threadCount++));
            return thread;
        }
    }
}
