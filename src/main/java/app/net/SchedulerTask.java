/*
 * Timer callback for TaskScheduler. Under the scheduler's lock it splits the pending tasks into
 * those now due and those still waiting, rebases the waiting ones, and rearms the timer for the
 * next one. It then runs the due tasks on the timer thread while still holding the lock.
 */
package app.net;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.TreeSet;

public final class SchedulerTask extends TimerTask
{
    private TaskScheduler scheduler;

    public SchedulerTask(TaskScheduler scheduler)
    {
        this.scheduler = scheduler;
    }

    public final void run()
    {
        synchronized(scheduler)
        {
            TreeSet newSet = new TreeSet(new DelayComparator());
            // Example: if the timer was armed 1000 ms ago, a task with delay 900 runs now and a
            // task with delay 2500 keeps 1500.
            int elapsed = (int)(new Date().getTime() - scheduler.startTime.getTime());
            List pending = new ArrayList();

            for (Iterator i = scheduler.pending.iterator(); i.hasNext();)
            {
                DelayedTask t = (DelayedTask)i.next();
                if (t.delay <= elapsed)
                {
                    // Due entries with no task are dropped without running.
                    if (t.task != null)
                    {
                        pending.add(t);
                    }
                }
                else
                {
                    t.delay -= elapsed;
                    newSet.add(t);
                }
            }

            scheduler.pending.clear();
            scheduler.pending = newSet;

            if (scheduler.pending.size() > 0)
            {
                scheduler.startTime = new Date();
                // Rearms the same Timer that fired this task, so one timer thread serves the whole
                // chain until schedule replaces it.
                scheduler.timer.schedule(new SchedulerTask(scheduler), ((DelayedTask)scheduler.pending.first()).delay);
            }

            for (Iterator i = pending.iterator(); i.hasNext();)
            {
                DelayedTask t = (DelayedTask)i.next();
                t.task.execute(t.data);
            }
        }
    }
}
