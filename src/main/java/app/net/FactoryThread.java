package app.net;

/**
 * Thread of a NamedThreadFactory. Interrupting it also closes the CancelableRunnable it runs, so
 * that a thread blocked in a socket call ends.
 */
public final class FactoryThread extends Thread
{
    private NamedThreadFactory factory;

    public FactoryThread(NamedThreadFactory factory, Runnable runnable)
    {
        super(runnable);
        this.factory = factory;
    }

    @Override
    public final void interrupt()
    {
        factory.cancelTask(this);
        super.interrupt();
    }
}
