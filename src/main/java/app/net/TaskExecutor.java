/*
 * Scheduled task that takes a Runnable and a ThreadPoolExecutor from a two-element state array and
 * submits the Runnable to the pool. The job is silently dropped if the pool rejects it or if
 * either element is null.
 */
package app.net;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

final class TaskExecutor implements ExecutableTask
{
	TaskExecutor(RejectionHandler owner)
	{
		
	}
	
	public final void execute(Object state)
	{
		Runnable runnable = (Runnable)((Object[])state)[0];
		ThreadPoolExecutor pool = (ThreadPoolExecutor)((Object[])state)[1];
		
		try
		{
			pool.execute(runnable);
		}
		catch (RejectedExecutionException e)
		{
			// discard
		}
		catch (NullPointerException e)
		{
			// discard
		}
	}
}
