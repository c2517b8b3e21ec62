package app.net;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An entry of TaskScheduler: the task, its data and its delay in milliseconds. Entries with
 * equal data are the same entry.
 */
public final class DelayedTask
{
    private static final AtomicLong count = new AtomicLong();

    public Object data;
    public int delay;
    public ExecutableTask task;
    /**
     * Order of making; orders entries of equal delay.
     */
    final long seq = count.getAndIncrement();

    public DelayedTask(Object data, int delay, ExecutableTask task)
    {
        this.data = data;
        this.delay = delay;
        this.task = task;
    }

    public final int hashCode()
    {
        return data.hashCode();
    }
}
