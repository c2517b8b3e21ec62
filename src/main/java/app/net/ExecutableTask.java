package app.net;

/**
 * A task that TaskScheduler runs with the data it was scheduled with.
 */
public interface ExecutableTask
{
    void execute(Object state);
}
