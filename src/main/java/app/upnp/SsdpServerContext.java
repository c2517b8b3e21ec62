package app.upnp;

import app.net.AsyncHttpClient;
import app.net.ExecutableTask;
import app.net.HttpMessage;
import app.net.HttpServer;
import app.net.TaskScheduler;

import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

/**
 * What a device and its services share while the stack runs: the HTTP server, the announcement
 * scheduler and its resend task, the client that sends the event messages, and the control
 * requests being handled, by thread.
 */
final class SsdpServerContext
{
	int maxAge = 1800;
	HttpServer httpServer;
	AsyncHttpClient httpClient;
	TaskScheduler scheduler = new TaskScheduler();
	Random random = new Random();
	ExecutableTask resendTask = new MSearchResender(this);
	Map<Integer, HttpMessage> activeRequests = new Hashtable<Integer, HttpMessage>();
}
