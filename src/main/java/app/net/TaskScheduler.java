/*
 * Runs delayed tasks with one Timer that fires a SchedulerTask when the nearest pending delay
 * expires. Pending DelayedTasks sit in a TreeSet ordered by delay, and each delay is measured from
 * startTime. Before the timer is rearmed, adjustDelays rebases every delay to the current time. A
 * call to schedule first removes any pending entry whose data equals the new data.
 * All state is guarded by this object's lock, which SchedulerTask also takes.
 */
package app.net;

import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TreeSet;

public final class TaskScheduler
{
    /**
     * Null until the first schedule call. cancelAll cancels the timer but keeps the reference.
     */
    protected Timer timer = null;
    TreeSet pending = new TreeSet(new DelayComparator());
    /**
     * Moment the current timer was armed; every pending delay counts from here.
     */
    Date startTime;

    private void adjustDelays()
    {
        synchronized(this)
        {
            // Example: with pending delays 500 and 2000 and 800 ms elapsed, they become 0
            // (clamped) and 1200. startTime is not reset here.
            int elapsed = (int)(new Date().getTime() - startTime.getTime());

            for (Iterator i = pending.iterator(); i.hasNext();)
            {
                DelayedTask task = (DelayedTask)i.next();

                task.delay -= elapsed;
                if (task.delay < 0)
                {
                    task.delay = 0;
                }
            }
        }
    }

    public final void cancelAll()
    {
        synchronized(this)
        {
            if (timer != null)
            {
                timer.cancel();
                pending.clear();
            }
        }
    }

    public final void schedule(Object data, int delay, ExecutableTask task)
    {
        synchronized(this)
        {
            // A zero or negative delay becomes 1 ms.
            if (delay <= 0)
            {
                delay = 1;
            }

            synchronized(this)
            {
                // An entry that matches the data is replaced rather than added a second time. If
                // it is not the head, it is simply removed. If it is the head, the running timer
                // is aimed at it, so the timer is cancelled and then rearmed for the new head, or
                // cleared when nothing remains.
                if (pending.size() != 0)
                {
                    if (!((DelayedTask)pending.first()).data.equals(data))
                    {
                        for (Iterator i = pending.iterator(); i.hasNext();)
                        {
                            DelayedTask t = (DelayedTask)i.next();
                            if (t.data.equals(data))
                            {
                                pending.remove(t);
                                break;
                            }
                        }
                    }
                    else
                    {
                        timer.cancel();

                        DelayedTask t = (DelayedTask)pending.first();
                        pending.remove(t);

                        adjustDelays();

                        if (pending.size() > 0)
                        {
                            timer = new Timer();
                            startTime = new Date();
                            timer.schedule(new SchedulerTask(this), ((DelayedTask)pending.first()).delay);
                        }
                        else
                        {
                            timer = null;
                        }
                    }
                }
            }

            // Cancel the timer and rebase the remaining delays so that they share the fresh
            // startTime with the task added next.
            if (timer != null)
            {
                timer.cancel();
                adjustDelays();
            }

            DelayedTask task1 = new DelayedTask(data, delay, task);
            pending.add(task1);

            timer = new Timer();
            startTime = new Date();
            // The timer is armed for the smallest delay, which may belong to an older task rather
            // than the one just added. Each call creates a new Timer.
            timer.schedule(new SchedulerTask(this), ((DelayedTask)pending.first()).delay);
        }
    }
}
