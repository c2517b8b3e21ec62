/*
 * Orders DelayedTasks by ascending delay and treats equal hash codes as the same entry. Distinct
 * entries with equal delays compare as -1, so neither one is dropped from the set.
 */
package app.net;

import java.util.Comparator;

public final class DelayComparator implements Comparator
{
    public final int compare(Object o1, Object o2)
    {
        DelayedTask task1 = (DelayedTask)o1;
        DelayedTask task2 = (DelayedTask)o2;
        int hash1 = task1.hashCode();
        int hash2 = task2.hashCode();

        return hash1 == hash2 ? 0 : (task1.delay == task2.delay ? -1 : (new Integer(task1.delay)).compareTo(new Integer(task2.delay)));
    }
}
