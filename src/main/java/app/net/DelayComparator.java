/*
 * Orders DelayedTasks by ascending delay, and entries of equal delay in the order they were made.
 * Entries with equal data are the same entry; distinct data never compare equal, even with equal
 * hash codes, so neither one is dropped from the set.
 */
package app.net;

import java.util.Comparator;

public final class DelayComparator implements Comparator
{
    public final int compare(Object o1, Object o2)
    {
        DelayedTask task1 = (DelayedTask)o1;
        DelayedTask task2 = (DelayedTask)o2;

        return task1.data.equals(task2.data) ? 0 : (task1.delay != task2.delay ? (task1.delay < task2.delay ? -1 : 1) : (task1.seq < task2.seq ? -1 : 1));
    }
}
