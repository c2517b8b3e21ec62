package app.net;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Hands a job that a busy pool rejected back to the pool a second later, through a TaskExecutor.
 * A pool that is shut down drops it.
 */
public final class RejectionHandler implements RejectedExecutionHandler
{
    private TaskScheduler scheduler = new TaskScheduler();
    private TaskExecutor executor = new TaskExecutor(this);

    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor pool)
    {
        if (!pool.isShutdown())
        {
            scheduler.schedule(new Object[] {runnable, pool}, 1000, executor);
        }
    }
}
