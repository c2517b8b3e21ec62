/*
 * Turns HttpMessage objects into HttpCore requests and runs each one as a RequestTask on a private
 * thread pool, so sendRequest returns without waiting for the exchange; shutdown interrupts the
 * pool's threads.
 */
package app.net;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public final class AsyncHttpClient
{
	public static int timeoutMillis = 5000;

	protected static int instanceCount = 0;
	protected static int threadCount = 0;
	protected static Object lock = new Object();

	private ThreadPoolExecutor executor;
	
	public AsyncHttpClient()
	{
		instanceCount += 1;
		
		// A SynchronousQueue holds no tasks, so each task takes an idle thread or a new one up to
		// 1000; past that limit RejectionHandler receives it.
		executor = new ThreadPoolExecutor(1, 1000,
            30L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new RejectionHandler());
	}

	public final void shutdown()
	{
		executor.shutdownNow();
	}
	
	public final void sendRequest(HttpMessage req, String uri, Object userData, ResponseCallback callback)
	{
		BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(
			req.method, uri);
		
		MulticastGroupManager.applyToRequest(req, request);
		
		RequestTask task = new RequestTask(request, null, userData, callback);
		
		executor.execute(task);
	}
}
