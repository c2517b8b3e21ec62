package app.net;

/**
 * An entry of TaskScheduler: the task, its data and its delay in milliseconds. Entries with
 * equal data are the same entry.
 */
public final class DelayedTask
{
    public Object data;
    public int delay;
    public ExecutableTask task;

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
