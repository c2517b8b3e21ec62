/*
 * Runs an Android service that receives Apple-style casting over TCP: it opens an AirPlay server
 * socket and, when enabled, a mirror server socket. It runs one accept loop for each socket and
 * hands every accepted client to a cached thread pool. Static helpers give handler code a way to
 * write HTTP/plist replies and reverse "POST /event" messages on per-session event sockets.
 * Handlers also get AES-CTR stream decryption, primed by initCipher, and an HLS playlist rewriter
 * that serves a local copy. Shared state sits in these fields and in the SessionState singleton.
 * onDestroy sets stopRequested and closes every socket so the loops and pools wind down.
 */
package com.hpplay.happyplay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class mainServer extends Service {

	JDNS jdns;
	Handler handler;
	Runnable pendingTask;
	/**
	 * Singleton fetched in onCreate; the service stops itself at once if it is null, so every
	 * other method assumes it is set.
	 */
	SessionState sessionState;
	SharedPreferences preferences;
	private String cachePath;
	byte[] aesKey;
	byte[] aesIv;
	private SecretKeySpec keySpec;
	private Cipher cipher;
	byte[] pendingBytes;
	Context appContext;
	PlistResponder plistResponder;
	/**
	 * Result of jdns.getFun3 for dnsId; startAirplayServers opens no socket while it is 0.
	 */
	private int dnsStatus = 0;
	private Thread airplayThread = null;
	private Thread mirrorThread = null;
	/**
	 * Fallback event socket: getSessionSocket returns it when no ClientSession matches, and
	 * sendSlideshowEvent always writes to it.
	 */
	Socket defaultEventSocket = null;
	List connections = new ArrayList<>();
	int connectionCount = 0;
	ServerSocket airplayServerSocket = null;
	ServerSocket mirrorServerSocket = null;
	/**
	 * One ClientSession per session ID string, built by registerSessionSocket; onDestroy closes
	 * every socket listed in them.
	 */
	List<ClientSession> sessions = new ArrayList<>();
	List mirrorSessions = new ArrayList<>();
	ExecutorService airplayExecutor = null;
	ExecutorService mirrorExecutor = null;
	boolean streaming = false;
	String sessionId = "";
	String activeSessionId = "";
	String playbackStatus = "";
	/**
	 * Set only by onDestroy; both accept loops test it before each accept, so they end after the
	 * next accept returns or fails.
	 */
	boolean stopRequested = false;
	/**
	 * Integer written as sessionID inside event plists, separate from the string session ID sent
	 * in the X-Apple-Session-ID header.
	 */
	int sessionNumber = 0;
	float startupTime = 0.0F;
	String serverIp = "";
	String clientName = "";
	/**
	 * Held by onDestroy while it closes session sockets and resets sessionState.
	 */
	private final Lock lock = new ReentrantLock();
	NetworkStatus networkInfo = null;
	/**
	 * Stays -1 until startAirplayServers reads it from jdns.getFun1; sendServerInfo passes it back
	 * to jdns as a string.
	 */
	int dnsId = -1;
	String currentUri = "";
	int retryCount = 5;
	/**
	 * Asset number used both in the slideshow asset GET path and in the lastAssetID of slideshow
	 * events.
	 */
	int lastAssetId = 1;
	boolean slideshowActive = false;
	String mirrorStatus = "";
	private ServerPlaybackReceiver playbackReceiver;
	private IntentFilter intentFilter;
	private boolean receiverRegistered;
	String clientId;
	// Digest auth: the devices that gave the AirPlay password, and the current screen code
	List clientList = new ArrayList<>();
	String password = "";
	long passwordTime = 0;
	String clientModel;
	/**
	 * Holds the last AES block after a partial-block decrypt; its trailing bytes are raw keystream
	 * that the next decryptChunk call consumes.
	 */
	private byte[] keystreamBlock;
	/**
	 * Count of unused keystream bytes left at the end of keystreamBlock, from 0 to 15; initCipher
	 * resets it to 0.
	 */
	private int keystreamRemaining;
	byte[] headerBuffer;
	int headerBufferSize;
	FileOutputStream dumpStream;
	int frameBufferSize;
	byte[] frameBuffer;
	private boolean decoderStarted;
	int decoderWidth;
	int decoderHeight;
	private boolean decoderConfigured;
	private boolean surfaceReady;
	int frameCount;
	String codecName;
	boolean authorized;
	public OnAirPlayEventListener airPlayEventListener;
	Handler mirrorStatusHandler;

	/**
	 * Builds the receiver, event listener and status handler with this service as owner; the
	 * receiver is only registered later, in onCreate.
	 */
	public mainServer() {
		playbackReceiver = new ServerPlaybackReceiver(this);
		intentFilter = null;
		receiverRegistered = false;
		clientId = "";
		clientModel = "";
		keystreamBlock = new byte[16];
		keystreamRemaining = 0;
		headerBuffer = new byte[128];
		headerBufferSize = 128;
		dumpStream = null;
		// Frame buffer is allocated up front at 1048576 bytes, so a frame larger than that cannot
		// fit without resizing.
		frameBufferSize = 1048576;
		frameBuffer = new byte[frameBufferSize];
		decoderStarted = false;
		// Default 1280x720 decoder size; startMirrorListener overwrites both from preferences, and
		// findAvcDecoder uses them in its fallback lookup.
		decoderWidth = 1280;
		decoderHeight = 720;
		decoderConfigured = false;
		surfaceReady = false;
		frameCount = 0;
		codecName = "";
		authorized = false;
		airPlayEventListener = new AirPlayEventAdapter(this);
		mirrorStatusHandler = new MirrorStatusHandler(this);
	}

	static void logAuthorizeRequest(mainServer server) {
		Logger.verbose("Server", "Authorize request");
	}

	/**
	 * Accept loop for the AirPlay socket: each client gets an AirPlayHandler on airplayExecutor.
	 * The loop returns on a timeout, a null socket, an IOException, a NullPointerException or a
	 * closed server socket.
	 */
	static void runAirplayListener(mainServer server) {
		if (server.airplayServerSocket != null) {
			try {
				// Waits one second before the first accept; an interrupt is only logged and does
				// not stop the loop.
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// stopRequested is checked only here, so a loop blocked in accept ends when onDestroy
			// closes the server socket and accept throws.
			while (!server.stopRequested) {
				try {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Socket socket;
					try {
						// A SocketTimeoutException ends the whole listener, not just this attempt,
						// so a timeout on the server socket would stop accepting for good.
						socket = server.airplayServerSocket.accept();
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						return;
					}
					if (socket == null) {
						Logger.debug("Server", "Airplay Socket Accept Error");
						return;
					}
					try {
						// Each client socket gets a 5-second read timeout; the mirror loop uses 10
						// seconds.
						socket.setSoTimeout(5000);
					} catch (SocketException e) {
						e.printStackTrace();
					}
					String hostAddress = socket.getInetAddress().getHostAddress();
					// Hand-off happens before the log line, so the handler may already be reading
					// when the client is logged.
					server.airplayExecutor.execute(new AirPlayHandler(server, socket, (byte) 0));
					Logger.info("Server", "Client connected on " + hostAddress + " port " + socket.getPort());
					// Checked after each hand-off so a socket closed during the hand-off ends the
					// loop without another accept.
					if (server.airplayServerSocket.isClosed()) {
						return;
					}
				} catch (IOException e) {
					Logger.debug("Server", "Listener stopped");
					return;
				} catch (NullPointerException e) {
					// Reached when a field such as airplayExecutor is null; the listener just
					// exits.
					return;
				}
			}
		}
	}

	/**
	 * Accept loop for the mirror socket. Before each client is handed to a MirrorClientHandler on
	 * mirrorExecutor, it tears down any photo, video or slideshow playback and counts the
	 * connection in sessionState. Any exception ends the loop.
	 */
	static void runMirrorListener(mainServer server) {
		if (server.mirrorServerSocket != null) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			while (!server.stopRequested) {
				try {
					try {
						try {
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Socket socket;
						try {
							socket = server.mirrorServerSocket.accept();
							if (socket == null) {
								return;
							}
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
							return;
						}
						try {
							// Mirror clients get a 10-second read timeout, twice the AirPlay one.
							socket.setSoTimeout(10000);
						} catch (SocketException e) {
							e.printStackTrace();
						}
						// Cleared for each new mirror client so status from the previous session
						// does not carry over.
						server.mirrorStatus = "";
						// A new mirror session stops any photo, video or slideshow in progress
						if (server.sessionState.ready) {
							server.stopPlayback(SessionType.PHOTO, server.activeSessionId);
							server.sessionState.ready = false;
						}
						// Positions are reset before the stop call, and the one-second sleep that
						// follows gives the player time to stop before the flags are cleared.
						if (server.sessionState.muted) {
							server.sessionState.resetPositions(0, 0, 0, false, false, server.activeSessionId);
							server.stopPlayback(0, server.activeSessionId);
							try {
								Thread.sleep(1000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							server.sessionState.muted = false;
							server.sessionState.videoState = 0;
						}
						if (server.slideshowActive) {
							server.stopPlayback(SessionType.SLIDESHOW, server.activeSessionId);
							server.slideshowActive = false;
						}
						// The host address is read before the hand-off and is used only in the log
						// line.
						String hostAddress = socket.getInetAddress().getHostAddress();
						server.mirrorExecutor.execute(new MirrorClientHandler(server, socket, (byte) 0));
						Logger.info("Server", "Mirror Client connected on " + hostAddress + " port " + socket.getPort());
						// Counted only after a successful hand-off to the executor.
						server.sessionState.mirrorConnectionCount++;
						if (server.mirrorServerSocket.isClosed()) {
							return;
						}
					} catch (NullPointerException e) {
						return;
					}
				} catch (Exception e) {
					Logger.debug("Server", "Mirror Listener stopped");
					return;
				}
			}
		}
	}

	/**
	 * Package-level entry to the private decryptChunk; returns the number of bytes written to
	 * output, or -1 on a cipher error.
	 */
	static int decryptData(mainServer server, byte[] input, int offset, int length, byte[] output, int outOffset) {
		return server.decryptChunk(input, offset, length, output, outOffset);
	}

	// AES-CTR decryption that carries unused keystream bytes over to the next call
	private int decryptChunk(byte[] input, int offset, int length, byte[] output, int outOffset) {
		// Leftover keystream from the previous call decrypts the first bytes. For example, with 12
		// bytes left and length 5, it XORs input with keystreamBlock[4..8], drops the count to 7
		// and returns 5.
		if (keystreamRemaining > 0) {
			for (int i = 0; i < keystreamRemaining && i < length; i++) {
				output[outOffset + i] = (byte) (input[offset + i] ^ keystreamBlock[16 - keystreamRemaining + i]);
			}
			// Input that fits inside the leftover keystream needs no cipher call; the remaining
			// count shrinks and the method returns early.
			if (length < keystreamRemaining) {
				keystreamRemaining -= length;
				return length;
			}
		}

		// After the leftover bytes, whole 16-byte blocks go to the cipher. With leftover 7 and
		// length 30, this starts 7 bytes in and takes (23/16)<<4 = 16 bytes.
		int blockOffset = offset + keystreamRemaining;
		int blockOutOffset = outOffset + keystreamRemaining;
		int blockBytes = (length - keystreamRemaining) / 16 << 4;
		int decrypted;
		try {
			// In CTR mode the cipher XORs a keystream, so this update both decrypts and advances
			// the counter; the total counts the leftover bytes as well. If initCipher never
			// succeeded, the throw lands in the catch and the method returns -1.
			decrypted = keystreamRemaining + cipher.update(input, blockOffset, blockBytes, output, blockOutOffset);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		// Bytes past the last whole block: 23 % 16 = 7 in the example above, starting at
		// tailOffset 30 - 7 = 23.
		int remaining = (length - keystreamRemaining) % 16;
		int tailOffset = length - remaining;
		keystreamRemaining = 0;
		if (remaining > 0) {
			// Zero padding matters: encrypting the block turns the copied input bytes into
			// plaintext and the zero bytes into bare keystream, which the next call uses as the
			// leftover.
			Arrays.fill(keystreamBlock, (byte) 0);
			System.arraycopy(input, offset + tailOffset, keystreamBlock, 0, remaining);
			try {
				cipher.update(keystreamBlock, 0, 16, keystreamBlock, 0);
				for (int i = 0; i < remaining; i++) {
					output[outOffset + tailOffset + i] = keystreamBlock[i];
				}
				decrypted += remaining;
				// With 7 tail bytes decrypted, 9 keystream bytes stay for the next call, which
				// must continue the same stream in order.
				keystreamRemaining = 16 - remaining;
				return decrypted;
			} catch (ShortBufferException e) {
				e.printStackTrace();
				decrypted = -1;
			} catch (Exception e) {
				e.printStackTrace();
				decrypted = -1;
			}
		}
		return decrypted;
	}

	/**
	 * Stops one kind of playback by type: 0 is video, through the remote control; PHOTO and
	 * SLIDESHOW stop the photo view and empty the cache directory under sessionState.dataDir. Any
	 * other type does nothing.
	 */
	private void stopPlayback(int sessionType, String sessionId) {

		if (sessionType == 0) {
			Logger.info("Server", "STOP VIDEO PLAYER");
			sessionState.connecting = false;
			sessionState.remoteControl.stop(sessionId);
			sessionState.muted = false;
		} else if (sessionType == SessionType.PHOTO) {
			Logger.info("Server", "STOP PHOTO");
			stopPhotoSlideshow();
			sessionState.ready = false;
			// Deletes only files directly inside cache/, not subdirectories or their contents.
			File cacheDir = new File(sessionState.dataDir + "/cache/");
			if (cacheDir.isDirectory()) {
				File[] files = cacheDir.listFiles();
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}

		} else if (sessionType == SessionType.SLIDESHOW) {
			Logger.info("Server", "STOP PHOTO SLIDESHOW");
			slideshowActive = false;
			// The STOPPED event goes out on the default event socket before the viewer is torn
			// down.
			sendSlideshowEvent(PlaybackState.STOPPED, sessionId);
			stopPhotoSlideshow();
			sessionState.ready = false;
			File cacheDir = new File(sessionState.dataDir + "/cache/");
			if (cacheDir.isDirectory()) {
				File[] files = cacheDir.listFiles();
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}

	}

	/**
	 * Package-level entry to the private stopPlayback.
	 */
	static void stopSession(mainServer server, int sessionType, String sessionId) {
		server.stopPlayback(sessionType, sessionId);
	}

	/**
	 * Handles broadcasts from the player apps. A status query reply is forwarded to the sender as
	 * a video event on that session's event socket. A user stop of the slider sends a photo
	 * STOPPED event, and a music stop is only logged. Intents with no action are ignored.
	 */
	static void handlePlaybackIntent(mainServer server, Intent intent) {
		if (intent.getAction() != null) {
			String action = intent.getAction();
			if (action.equals("com.hpplaysdk.happyplay.QUERY_AIRPLAY_STATUS")) {
				Bundle extras = intent.getExtras();
				// Assumes the intent has extras with a STATUS string; a missing bundle or STATUS
				// throws NullPointerException in the equals call below.
				server.playbackStatus = extras.getString("STATUS");
				extras.getString("REASON");
				server.sessionId = extras.getString("SESSIONID");
				// STOPPED or ENDED clears sessionState.connecting; other states leave it
				// unchanged.
				if (server.playbackStatus.equals(PlaybackState.STOPPED) || server.playbackStatus.equals(PlaybackState.ENDED)) {
					server.sessionState.connecting = false;
				}
				server.activeSessionId.equalsIgnoreCase(server.sessionId);
				// The event uses the session ID from the intent, so getSessionSocket picks that
				// session's socket or falls back to defaultEventSocket.
				server.sendEvent(server.playbackStatus, MediaTypes.VIDEO, extras.getString("REASON"),
						server.getSessionSocket(server.sessionId), server.sessionId);
			} else if (action.equals("com.hpplaysdk.photo.AIRPLAY_STOP_SLIDER_BY_USER")) {
				Bundle bundle = intent.getExtras();
				// The slideshow flag is cleared whatever STATUS says; the stop event is only sent
				// when STATUS is STOPPED.
				server.slideshowActive = false;
				String state = bundle.getString("STATUS", "");
				String reason = bundle.getString("REASON", "");
				String sessionid = bundle.getString("SESSIONID", "");
				if (state.equals(PlaybackState.STOPPED)) {
					Logger.info("Server", "Photo slidder stopped by press backend");
					server.sendStopEvent(reason, sessionid);
				}
			} else if (action.equals("com.hpplaysdk.music.AIRPLAY_STOP_MUSIC")) {
				Logger.info("Server", "Got music stopped signal");
			}
		}
	}

	/**
	 * Writes a scrub reply with duration and position divided by 1000; a null control reports 0
	 * for both.
	 */
	static void sendScrubPosition(mainServer server, iControl control, String sessionId, Socket socket) {
		if (control != null) {
			sendResponse(socket, server.plistResponder.scrubResponse(control.getDuration(sessionId) / 1000,
					control.getCurrentPosition(sessionId) / 1000));
		} else {
			sendResponse(socket, server.plistResponder.scrubResponse(0.0F, 0.0F));
		}
	}

	/**
	 * Writes a playback-info reply built from the control's duration, position and playing state,
	 * each time value divided by 1000. A null control reports zeros and not playing.
	 */
	static void sendPlaybackInfo(mainServer server, iControl control, Socket socket, String sessionId) {
		sendResponse(socket,
				control != null
				? server.plistResponder.playbackInfoResponse(control.getDuration(sessionId) / 1000,
						control.getCurrentPosition(sessionId) / 1000, control.getDuration(sessionId) / 1000,
						control.isPlaying(sessionId), true, sessionId)
				: server.plistResponder.playbackInfoResponse(0.0F, 0.0F, 0.0F, false, true, sessionId));
	}

	/**
	 * Package-level entry to the private sendSlideshowEvent.
	 */
	static void postSlideshowEvent(mainServer server, String state, String sessionId) {
		server.sendSlideshowEvent(state, sessionId);
	}

	/**
	 * Turns a remote-control command into a local broadcast carrying SESSIONID. An empty command
	 * sends nothing.
	 */
	static void broadcastControl(mainServer server, String command, String value, String sessionId) {
		if (!command.equals("")) {
			String action = "";
			Bundle bundle = new Bundle();
			bundle.putString("SESSIONID", sessionId);
			if (command.equals("stop")) {
				action = "com.hpplaysdk.happyplay.STOP";
			} else if (command.equals("pause")) {
				action = "com.hpplaysdk.happyplay.PAUSE";
			} else if (command.equals("play")) {
				action = "com.hpplaysdk.happyplay.PLAY";
			} else if (command.equals("scrub")) {
				action = "com.hpplaysdk.happyplay.SEEK";
				// scrub passes the value as a float under SP; a non-numeric value throws
				// NumberFormatException out of this method.
				bundle.putFloat("SP", Float.valueOf(value));
			} else if (command.equals("volume")) {
				action = "com.hpplaysdk.happyplay.VOLUME";
				// Volume is scaled to a whole number out of 15 and truncated, so "0.5" becomes 7
				// and "1.0" becomes 15.
				bundle.putInt("VOLUME", (int) (Float.valueOf(value) * 15.0F));
			}
			Intent intent = new Intent(action);
			intent.putExtras(bundle);
			server.sendBroadcast(intent);
		}
	}

	/**
	 * Package-level entry to the private sendEvent.
	 */
	static void postEvent(mainServer server, String state, String category, String reason, Socket socket, String sessionId) {
		server.sendEvent(state, category, reason, socket, sessionId);
	}

	/**
	 * Empty-bodied 400 reply with the current date.
	 */
	static void sendBadRequest(mainServer server, Socket socket) {
		sendResponse(socket, "HTTP/1.1 400 Bad Request\r\nDate: " + PlistResponder.formatDate() + "\r\nContent-Length: 0\r\n\r\n");
	}

	/**
	 * Screen description plist with the given size, a fixed refresh rate and a fixed version
	 * string. Content-Length counts characters, which equals the byte count only while the text
	 * stays single-byte.
	 */
	static void sendScreenInfo(mainServer server, Socket socket, int width, int height) {
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n"
				+ "<dict>\n"
				+ "<key>height</key>\n"
				+ "<integer>" + height + "</integer>\n"
				+ "<key>overscanned</key>\n"
				+ "<false/>\n"
				+ "<key>refreshRate</key>\r\n"
				+ "<real>0.016666666666667</real>\n"
				+ "<key>version</key>\n"
				+ "<string>150.33</string>\n"
				+ "<key>width</key>\n"
				+ "<integer>" + width + "</integer>\n"
				+ "</dict>\n"
				+ "</plist>\n";
		sendResponse(socket, "HTTP/1.1 200 OK\r\nDate: " + PlistResponder.formatDate()
				+ "\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: " + plist.length() + "\r\n\r\n" + plist);
	}

	/**
	 * Same screen plist as sendScreenInfo plus four product keys, each written as a string,
	 * including the boolean and the int.
	 */
	static void sendScreenInfoWithProduct(mainServer server, Socket socket, int width, int height, String parameters,
			String productName, boolean productStatus, int productId) {
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n"
				+ "<dict>\n"
				+ "<key>height</key>\n"
				+ "<integer>" + height + "</integer>\n"
				+ "<key>overscanned</key>\n"
				+ "<false/>\n"
				+ "<key>refreshRate</key>\r\n"
				+ "<real>0.016666666666667</real>\n"
				+ "<key>version</key>\n"
				+ "<string>150.33</string>\n"
				+ "<key>width</key>\n"
				+ "<integer>" + width + "</integer>\n"
				+ "<key>parameters</key>\n"
				+ "<string>" + parameters + "</string>\n"
				+ "<key>productname</key>\n"
				+ "<string>" + productName + "</string>\n"
				+ "<key>productstatus</key>\n"
				+ "<string>" + productStatus + "</string>\n"
				+ "<key>productid</key>\n"
				+ "<string>" + productId + "</string>\n"
				+ "</dict>\n"
				+ "</plist>\n";
		sendResponse(socket, "HTTP/1.1 200 OK\r\nDate: " + PlistResponder.formatDate()
				+ "\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: " + plist.length() + "\r\n\r\n" + plist);
	}

	/**
	 * Records socket under sessionId, creating the ClientSession if none exists and skipping a
	 * socket already listed.
	 */
	static void registerSessionSocket(mainServer server, Socket socket, String sessionId) {
		boolean sessionFound = true;
		boolean socketFound = false;
		int index = 0;
		while (true) {
			// Reaching the end means no match; index then equals the list size, which is exactly
			// where the new session is appended below.
			if (index >= server.sessions.size()) {
				sessionFound = false;
				break;
			}
			// Only the first session with a matching ID is searched; socket equality is
			// Socket.equals, which is identity.
			if (server.sessions.get(index).sessionId.equals(sessionId)) {
				for (int s = 0; s < server.sessions.get(index).sockets.size(); s++) {
					if (server.sessions.get(index).sockets.get(s).equals(socket)) {
						socketFound = true;
						break;
					}
				}
				break;
			}
			index++;
		}
		if (!sessionFound) {
			ClientSession session = new ClientSession();
			session.sessionId = sessionId;
			server.sessions.add(session);
		}
		if (!socketFound) {
			server.sessions.get(index);
			server.sessions.get(index);
			new Time();
			// Works in both cases because index points at either the matching session or the one
			// just appended.
			server.sessions.get(index).sockets.add(socket);
		}
	}

	/**
	 * Sends a photo STOPPED event to the session's event socket.
	 */
	private void sendStopEvent(String reason, String sessionId) {
		sendEvent(PlaybackState.STOPPED, "photo", reason, getSessionSocket(sessionId), sessionId);
	}

	/**
	 * Builds a category/state event plist and sends it as a POST /event request on socket. Nothing
	 * is sent when socket is null, and the reason key is left out when reason is null.
	 */
	private void sendEvent(String state, String category, String reason, Socket socket, String sessionId) {
		if (socket != null) {
			// The plist sessionID is the numeric sessionNumber field; the string sessionId only
			// goes in the header.
			int sessionNumber = this.sessionNumber;

			String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
					+ "<plist version=\"1.0\">\n"
					+ "<dict>\n"
					+ "\t<key>category</key>\n"
					+ "\t<string>"
					+ category
					+ "</string>\n";

			if (reason != null) {
				plist = plist + "\t<key>reason</key>\n" + "\t<string>" + reason + "</string>\n";
			}

			plist = plist + "\t<key>sessionID</key>\n"
					+ "\t<integer>" + sessionNumber + "</integer>\n"
					+ "\t<key>state</key>\n" + "\t<string>"
					+ state + "</string>\n"
					+ "</dict>\n" + "</plist>\n";

			// Content-Length is measured on the plist string only, so the headers are not counted.
			String headers = "POST /event HTTP/1.1\r\n"
					+ "Content-Type: text/x-apple-plist+xml\r\n"
					+ "Content-Length: " + plist.length() + "\r\n"
					+ "X-Apple-Session-ID: " + sessionId + "\r\n\r\n";
			String payload = headers + plist;
			writeRequest(socket, payload);
		}
	}

	/**
	 * Writes response in the platform default charset and flushes; a null socket or a write error
	 * is silently ignored.
	 */
	public static void sendResponse(Socket clientSocket, String response) {
		if (clientSocket == null) {
			return;
		} else {
			try {
				byte[] responseBytes = response.getBytes();
				OutputStream out = clientSocket.getOutputStream();
				out.write(responseBytes);
				out.flush();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes header and body as two writes and one flush; errors are swallowed like in
	 * sendResponse.
	 */
	public static void sendResponseBytes(Socket clientSocket, byte[] headerBytes, byte[] bodyBytes) {
		if (clientSocket == null) {
			return;
		} else {
			try {
				OutputStream out = clientSocket.getOutputStream();
				out.write(headerBytes);
				out.write(bodyBytes);
				out.flush();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * True when the package manager knows packageName; only NameNotFoundException maps to false.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean installed = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e1) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Returns the event socket of the first session whose ID matches, which can be null if none
	 * was set; only an unknown ID falls back to defaultEventSocket.
	 */
	final Socket getSessionSocket(String sessionId) {
		for (int i = 0; i < sessions.size(); i++) {
			if (sessions.get(i).sessionId.equals(sessionId)) {
				return sessions.get(i).eventSocket;
			}
		}
		return defaultEventSocket;
	}

	/**
	 * Empty-bodied 200 reply.
	 */
	static void sendOk(mainServer server, Socket socket) {
		sendResponse(socket, "HTTP/1.1 200 OK\r\nDate: " + PlistResponder.formatDate() + "\r\nContent-Length: 0\r\n\r\n");
	}

	static void setAuthorized(mainServer server, boolean authorized) {
		server.authorized = true;
	}

	/**
	 * Sends a slideshow event that carries lastAssetId and sessionNumber; it always goes to
	 * defaultEventSocket, whatever session sessionId names.
	 */
	private void sendSlideshowEvent(String state, String sessionId) {
		Socket socket = defaultEventSocket;
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n"
				+ "<dict>\n"
				+ "<key>category</key>\n"
				+ "<string>slideshow</string>\n"
				+ "<key>lastAssetID</key>\n"
				+ "<integer>" + lastAssetId + "</integer>\n"
				+ "<key>sessionID</key>\n"
				+ "<integer>" + sessionNumber + "</integer>\n"
				+ "<key>state</key>\n"
				+ "<string>" + state + "</string>\n"
				+ "</dict>\n"
				+ "</plist>\n";

		String headers = "POST /event HTTP/1.1\r\n"
				+ "Content-Type: text/x-apple-plist+xml\r\n"
				+ "X-Apple-Session-ID: " + sessionId + "\r\n"
				+ "Content-Length: " + plist.length() + "\r\n\r\n";
		String payload = headers + plist;
		sendResponse(socket, payload);
	}

	/**
	 * Opens the server sockets once jdns reports a nonzero status, and returns true only in that
	 * case. Failing to open the AirPlay socket does not change the result. Any unexpected
	 * exception is printed and yields false.
	 */
	private boolean startAirplayServers() {
		boolean started = false;
		try {
			if (jdns == null) {
				jdns = JDNS.getInstance();
			}

			if (jdns != null) {
				// dnsId and dnsStatus must be read before any socket opens; a zero status leaves
				// both sockets null and returns false.
				dnsId = jdns.getFun1();
				dnsStatus = jdns.getFun3(String.valueOf(dnsId));

				if (dnsStatus != 0) {
					try {
						// The preferred AirPlay port is kept in sessionState.audioBufferSize; the
						// backlog is 100 pending connections.
						airplayServerSocket = new ServerSocket(sessionState.audioBufferSize, 100);
						airplayExecutor = Executors.newCachedThreadPool();
						sessionState.hasAudio = true;
						Logger.debug("Server", "airplay enabled");

						// If the socket ended up on a different port than stored, the actual port
						// is saved under airplay_port for the next start.
						if (sessionState.audioBufferSize != airplayServerSocket.getLocalPort()) {
							sessionState.audioBufferSize = airplayServerSocket.getLocalPort();
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("airplay_port", sessionState.audioBufferSize);
							editor.commit();
						}
					} catch (IOException e) {
						// Preferred port is taken, fall back to any free port
						try {
							// Port 0 lets the system pick any free port, which is then stored in
							// sessionState and preferences.
							airplayServerSocket = new ServerSocket(0, 100);
							airplayExecutor = Executors.newCachedThreadPool();
							sessionState.hasAudio = true;
							Logger.debug("Server", "airplay enabled");
							sessionState.audioBufferSize = airplayServerSocket.getLocalPort();
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("airplay_port", sessionState.audioBufferSize);
							editor.commit();
						} catch (IOException ee) {
							// If both attempts fail, airplayServerSocket stays null, so
							// runAirplayListener returns at once.
							airplayServerSocket = null;
						}
					}

					// Mirroring needs the preference (default on) and API level 16 or higher.
					if (preferences.getBoolean("happyplay_is_mirror_enabled", true) && Build.VERSION.SDK_INT >= 16) {
						try {
							mirrorServerSocket = new ServerSocket(jdns.getFun27(), 100);
							mirrorExecutor = Executors.newCachedThreadPool();
						} catch (IOException ex) {
							Toast.makeText(this, "Listening On Port 7100 Failed,Mirroring Not Support!", Toast.LENGTH_LONG).show();
							// On a bind failure, sessionState.videoWidth is set to 0 and the
							// mirror socket stays null, so runMirrorListener returns at once.
							sessionState.videoWidth = 0;
							mirrorServerSocket = null;
						}
					}
					// Reached even when a socket failed to open, so true only means jdns gave a
					// nonzero status.
					started = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return started;
	}

	/**
	 * Asks the sender for slideshow asset lastAssetId over the reverse socket; returns whether the
	 * write succeeded.
	 */
	static boolean requestSlideshowAsset(mainServer server, Socket socket, String sessionId) {
		return writeRequest(socket,
				"GET /slideshows/1/assets/" + server.lastAssetId
				+ " HTTP/1.1\r\nContent-Length: 0\r\nAccept: application/x-apple-binary-plist\r\nX-Apple-Session-ID: "
				+ sessionId + "\r\n\r\n");
	}

	/**
	 * Like sendResponse but reports the outcome: false for a null socket or an IOException, true
	 * after a successful flush.
	 */
	private static boolean writeRequest(Socket socket, String requestText) {
		if (socket == null) {
			return false;
		}

		byte[] bytes = requestText.getBytes();
		try {
			OutputStream out = socket.getOutputStream();
			out.write(bytes);
			out.flush();
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Returns the numeric address of the URL's host, or null for a malformed URL or an unknown
	 * host. The lookup may block on DNS.
	 */
	static String resolveHostAddress(String urlText) {
		URL url;
		try {
			url = new URL(urlText);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		String host = url.getHost();
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fetches playlistUrl and, if it is a complete HLS playlist with an end marker, writes a copy
	 * with absolute segment URLs to local.m3u8 in the cache. It then returns the local file-server
	 * URL for it. Otherwise it returns the original or redirected URL. The first request uses
	 * HttpClient; only a non-200 status moves on to HttpURLConnection.
	 */
	final String rewritePlaylist(String playlistUrl, String host) {
		HttpURLConnection connection = null;
		String rewritten = playlistUrl;
		String path = Uri.parse(playlistUrl).getPath();
		int pathIndex = playlistUrl.indexOf(path);
		String rootUrl = playlistUrl.substring(0, pathIndex);

		StringBuilder reversedUrl = new StringBuilder(playlistUrl);
		reversedUrl.reverse();
		int lastSlashIndex = reversedUrl.indexOf("/");
		String baseUrl;
		if (lastSlashIndex > 0) {
			baseUrl = playlistUrl.substring(0, playlistUrl.length() - lastSlashIndex - 1);
		} else {
			baseUrl = playlistUrl;
		}

		// The request carries a fixed Apple media user agent with gzip accepted; timeouts are 5
		// seconds for both connect and read.
		HttpGet request = new HttpGet(playlistUrl);
		request.setHeader("User-Agent", "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)");
		request.setHeader("Connection", "keep-alive");
		request.setHeader("Accept-Encoding", "gzip, deflate");
		request.setHeader("Accept", "text/html; charset=utf-8");

		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse response = httpClient.execute(request);
			// Any 200 reply is settled in this block; a non-200 reply falls through to the second
			// fetch below.
			if (response.getStatusLine().getStatusCode() == 200) {
				boolean isChunked = false;
				Header header = response.getFirstHeader("Transfer-Encoding");
				if (header != null && header.getValue().equalsIgnoreCase("chunked")) {
					isChunked = true;
				}

				// A 200 reply without chunked transfer is used as is, with the original URL.
				if (!isChunked) {
					return rewritten;
				}

				InputStream stream = response.getEntity().getContent();
				response.getEntity().getContentLength();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					stream = new GZIPInputStream(stream);
				}

				byte[] buffer = new byte[4096];
				// One read of up to 4096 bytes sniffs the body; without #EXTM3U or #EXTINF in it,
				// the original URL is returned.
				int bytesRead = stream.read(buffer);
				if (bytesRead == -1) {
					stream.close();
					return rewritten;
				}

				String text = new String(buffer, 0, bytesRead);
				if (!text.toUpperCase().contains("#EXTM3U") && !text.toUpperCase().contains("#EXTINF")) {
					stream.close();
					return rewritten;
				}

				int total = bytesRead;
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				output.write(buffer, 0, bytesRead);

				try {
					// Reads in 4096-byte chunks until end of stream or until at least 2097152
					// bytes are held; a read error keeps the partial body.
					do {
						int chunkRead = stream.read(buffer, 0, 4096);
						if (chunkRead == -1) {
							break;
						}
						total += chunkRead;
						output.write(buffer, 0, chunkRead);
					} while (total < 2097152);
				} catch (IOException e) {
					// keep what has been read so far
				}

				try {
					String bodyText = new String(output.toByteArray(), 0, output.size());
					// The local copy is written only when the body has all three of #EXTM3U,
					// #EXTINF and #EXT-X-ENDLIST; otherwise the original URL comes back.
					if (bodyText.toUpperCase().contains("#EXTM3U")
							&& bodyText.toUpperCase().contains("#EXTINF")
							&& bodyText.toUpperCase().contains("#EXT-X-ENDLIST")) {
						File localFile = new File(cachePath + "/local.m3u8");
						if (localFile.exists()) {
							localFile.delete();
						}

						BufferedWriter writer = new BufferedWriter(new FileWriter(localFile));
						// Loopback URLs in the playlist are pointed at host, so segments served
						// from the sender's own loopback address become reachable from this
						// device.
						bodyText = bodyText.replace("http://127.0.0.1", "http://" + host);
						StringBuilder builder = new StringBuilder();
						bodyText = bodyText.replace("\r", "");
						String[] lines = bodyText.split("\n");

						// Short playlists of 4 lines or fewer are written unchanged except for the
						// host and line-ending edits.
						if (lines.length > 4 && bodyText.contains("#EXTM3U") && bodyText.contains("#EXT-X-ENDLIST")) {
							for (int i = 0; i < lines.length; i++) {
								if (lines[i].startsWith("#EXTINF:")) {
									builder.append(lines[i]);
									builder.append("\r\n");
									i++;
									if (i >= lines.length) {
										break;
									}
									if (lines[i].startsWith("http://") || lines[i].startsWith("https://")) {
										builder.append(lines[i]);
									} else if (lines[i].startsWith("/")) {
										builder.append(rootUrl + lines[i]);
									} else {
										builder.append(baseUrl);
										builder.append("/");
										builder.append(lines[i]);
									}
									builder.append("\r\n");
								} else {
									builder.append(lines[i]);
									builder.append("\r\n");
								}
							}
						} else {
							builder.append(bodyText);
						}

						writer.write(builder.toString());
						writer.flush();
						writer.close();
						// The returned URL points at the local file server on
						// sessionState.fileServerPort, which must serve the cache directory for
						// this to resolve.
						rewritten = "http://127.0.0.1:" + sessionState.fileServerPort + "/local.m3u8";
					}

					output.close();
					stream.close();
				} catch (IOException e) {
				}
				// An IOException while writing the file still returns here, with whatever
				// rewritten held at that point.
				return rewritten;
			}
		} catch (IOException e) {
			return rewritten;
		}

		try {
			// Second attempt, reached only after a non-200 reply; the same headers, without
			// keep-alive, and 5-second timeouts.
			connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestProperty("User-Agent", "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)");
			connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			connection.setRequestProperty("Accept", "text/html; charset=utf-8");

			connection.getResponseCode();
			// Read after getResponseCode, so it reflects any redirect the connection followed;
			// most exits below return this URL, not the original.
			String redirectedUrl = connection.getURL().toString();
			String contentType = connection.getContentType();
			// The content length is stored in sessionState.startTime and then logged.
			sessionState.startTime = connection.getContentLength();
			// A missing content type is treated as empty only for chunked replies; otherwise the
			// original URL is returned.
			if (contentType == null) {
				if (!"chunked".equalsIgnoreCase(connection.getHeaderField("Transfer-Encoding"))) {
					connection.disconnect();
					return playlistUrl;
				}
				contentType = "";
			}
			String type = contentType.toLowerCase();

			Logger.debug("Server", "Type " + type + ",len=" + sessionState.startTime + ",url=" + redirectedUrl);
			// A media content type means a direct stream, so the redirected URL is played as is.
			if (type.contains("video/") || type.contains("audio/")) {
				connection.disconnect();
				return redirectedUrl;
			}

			// Only playlist-like types, octet-stream, text/plain or an empty type go on to be read
			// as a playlist.
			if (!type.contains("application/vnd.apple.mpegurl")
					&& !type.contains("application/x-mpegurl")
					&& !type.contains("application/octet-stream")
					&& !type.contains("text/plain")
					&& !type.equals("")) {
				connection.disconnect();
				return redirectedUrl;
			}

			connection.connect();
			int contentLength = connection.getContentLength();
			InputStream stream;
			if (connection.getContentEncoding() != null
					&& connection.getContentEncoding().equalsIgnoreCase("gzip")) {
				stream = new GZIPInputStream(connection.getInputStream());
			} else {
				stream = connection.getInputStream();
			}

			Logger.debug("Server", "l = " + contentLength);
			// Lengths under 50 bytes, including an unknown -1, are treated as 1048576, so the body
			// is read up to that limit.
			if (contentLength < 50) {
				contentLength = 1048576;
			}

			// Bodies declared larger than 1048576 bytes are not read; the redirected URL is
			// returned.
			if (contentLength > 1048576 || contentLength <= 0) {
				stream.close();
				connection.disconnect();
				return redirectedUrl;
			}

			byte[] buffer = new byte[4096];
			int total = stream.read(buffer);
			// The first chunk must contain #EXTM3U, or the body is not treated as a playlist.
			if (total <= 0 || !new String(buffer, 0, total).toUpperCase().contains("#EXTM3U")) {
				try {
					stream.close();
					connection.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
					connection.disconnect();
				}
				return redirectedUrl;
			}

			// Set as soon as the body is known to be a playlist, before it is fully read or
			// rewritten.
			sessionState.stopped = true;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			output.write(buffer, 0, total);
			// Keeps reading 4096-byte chunks until the declared or assumed length is reached or
			// the stream ends.
			do {
				int chunkRead = stream.read(buffer, 0, 4096);
				if (chunkRead == -1) {
					break;
				}
				total += chunkRead;
				output.write(buffer, 0, chunkRead);
			} while (total < contentLength);

			String bodyText = new String(output.toByteArray(), 0, output.size());
			try {
				stream.close();
				output.close();
				connection.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				connection.disconnect();
				return redirectedUrl;
			}

			bodyText = bodyText.replace("\r", "");
			String[] lines = bodyText.split("\n");
			// Rewriting needs more than 4 lines plus both #EXTM3U and #EXT-X-ENDLIST; otherwise
			// the redirected URL is returned.
			if (lines.length > 4 && bodyText.contains("#EXTM3U") && bodyText.contains("#EXT-X-ENDLIST")) {
				// With more than one discontinuity, segments are skipped until the first one
				boolean hasDiscontinuity = bodyText.contains("#EXT-X-DISCONTINUITY");

				if (hasDiscontinuity) {
					int groupCount = 0;
					for (int i = 0; i < lines.length; i++) {
						if (lines[i].startsWith("#EXT-X-DISCONTINUITY")) {
							groupCount++;
						}
					}

					// Skipping is enabled only for 2 or more discontinuity tags, and then
					// startupTime is reset to 0; a single tag leaves the playlist untouched.
					if (groupCount > 1) {
						hasDiscontinuity = true;
						startupTime = 0.0F;
					} else {
						hasDiscontinuity = false;
					}
				}

				StringBuilder builder = new StringBuilder();
				int i = 0;
				while (i < lines.length) {
					// The first discontinuity tag is dropped and ends skipping; later tags fall to
					// the last branch and are copied as is.
					if (lines[i].startsWith("#EXT-X-DISCONTINUITY") && hasDiscontinuity) {
						hasDiscontinuity = false;
					} else if (lines[i].startsWith("#EXTINF:")) {
						if (hasDiscontinuity) {
							// While skipping, each #EXTINF line and the URI after it are dropped.
							// For "#EXTINF:10, a.ts, #EXT-X-DISCONTINUITY, #EXTINF:10, b.ts" only
							// b.ts survives.
							i += 2;
							continue;
						}
						builder.append(lines[i]);
						builder.append("\r\n");
						if (i + 1 >= lines.length) {
							break;
						}
						// Segment URIs are resolved as in the first branch, except that any line
						// starting with "http" in any case counts as absolute.
						if (lines[i + 1].toLowerCase().startsWith("http")) {
							builder.append(lines[i + 1]);
							builder.append("\r\n");
						} else if (lines[i + 1].startsWith("/")) {
							builder.append(rootUrl);
							builder.append(lines[i + 1]);
							builder.append("\r\n");
						} else {
							builder.append(baseUrl);
							builder.append("/");
							builder.append(lines[i + 1]);
							builder.append("\r\n");
						}
						// Moves past the URI line that was just resolved; the i++ at the loop end
						// then moves to the next entry.
						i++;
					} else if (lines[i].startsWith("#EXT-X-ENDLIST")) {
						builder.append(lines[i]);
						builder.append("\r\n");
						// Output stops at the end marker, so anything after #EXT-X-ENDLIST is
						// dropped.
						break;
					} else {
						builder.append(lines[i]);
						builder.append("\r\n");
					}
					i++;
				}

				File localFile = new File(cachePath + "/local.m3u8");
				if (localFile.exists()) {
					localFile.delete();
				}

				BufferedWriter writer = new BufferedWriter(new FileWriter(localFile));
				Logger.debug("Server", builder.toString());
				writer.write(builder.toString());
				writer.flush();
				writer.close();
				// Same local URL as the chunked path; both paths overwrite the single local.m3u8,
				// so only the latest playlist is kept.
				rewritten = "http://127.0.0.1:" + sessionState.fileServerPort + "/local.m3u8";
				return rewritten;
			}

			return redirectedUrl;
		} catch (MalformedURLException e) {
			// connection is still null if the URL itself fails to parse, so this disconnect call
			// would throw in that case.
			connection.disconnect();
			e.printStackTrace();
			return playlistUrl;
		} catch (IOException e) {
			connection.disconnect();
			e.printStackTrace();
			return playlistUrl;
		}
	}

	/**
	 * When sessionState.initialized is set, a broadcast stops the slider; otherwise the remote
	 * control disposes the photo, if it exists.
	 */
	private void stopPhotoSlideshow() {
		if (sessionState.initialized) {
			sendBroadcast(new Intent("com.hpplaysdk.photo.STOP_SLIDER"));
			return;
		}

		if (sessionState.remoteControl != null) {
			sessionState.remoteControl.onPhotoDispose();
		}
	}

	/**
	 * Package-level entry to the private sendStopEvent.
	 */
	static void postStopEvent(mainServer server, String reason, String sessionId) {
		server.sendStopEvent(reason, sessionId);
	}

	/**
	 * Server-info reply with the device MAC address and a value jdns returns for dnsId;
	 * networkInfo and jdns must be non-null.
	 */
	static void sendServerInfo(mainServer server, Socket socket) {
		sendResponse(socket, server.plistResponder.serverInfoResponse(server.networkInfo.getMacAddress(),
				server.jdns.getFun2(String.valueOf(server.dnsId))));
	}

	/**
	 * Access-log reply for guid: watched duration, startupTime, server IP and current URI are
	 * filled in, and every other counter is 0.
	 */
	static void sendPlaybackAccessLog(mainServer server, Socket socket, String guid) {
		float watchedDuration = server.sessionState.watchedDuration;
		float startupTime = server.startupTime;
		String uri = server.currentUri;
		String serverIp = server.serverIp;
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n"
				+ "<dict>\n"
				+ "\t<key>errorCode</key>\n"
				+ "\t<integer>0</integer>\n"
				+ "\t<key>value</key>\n"
				+ "\t<array>\n"
				+ "\t\t<dict>\n"
				+ "\t\t\t<key>bytes</key> <integer>0</integer>\n"
				+ "\t\t\t<key>c-duration-downloaded</key> <real>0</real>\n"
				+ "\t\t\t<key>c-duration-watched</key> <real>" + watchedDuration + "</real>\n"
				+ "\t\t\t<key>c-frames-dropped</key> <integer>0</integer>\n"
				+ "\t\t\t<key>c-observed-bitrate</key> <real>0</real>\n"
				+ "\t\t\t<key>c-overdue</key> <integer>0</integer>\n"
				+ "\t\t\t<key>c-stalls</key> <integer>0</integer>\n"
				+ "\t\t\t<key>c-start-time</key> <real>0.0</real>\n"
				+ "\t\t\t<key>c-startup-time</key> <real>" + startupTime + "</real>\n"
				+ "\t\t\t<key>cs-guid</key> <string>" + guid + "</string>\n"
				+ "\t\t\t<key>date</key> <date>" + PlistResponder.formatDate() + "</date>\n"
				+ "\t\t\t<key>s-ip</key> <string>" + serverIp + "</string>\n"
				+ "\t\t\t<key>s-ip-changes</key> <integer>0</integer>\n"
				+ "\t\t\t<key>sc-count</key> <integer>0</integer>\n"
				+ "\t\t\t<key>uri</key> <string>" + uri + "</string>\n"
				+ "\t\t</dict>\n"
				+ "\t</array>\n"
				+ "</dict>\n"
				+ "</plist>\n";
		sendResponse(socket, "HTTP/1.1 200 OK\r\nDate: " + PlistResponder.formatDate()
				+ "\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: " + plist.length() + "\r\n\r\n" + plist);
	}

	static void setSlideshowActive(mainServer server, boolean active) {
		server.slideshowActive = true;
	}

	/**
	 * Returns the name of the first decoder that handles video/avc and is not an encoder or named
	 * with the "OMX.google." prefix, or "" if there is none. The codec list API used depends on
	 * the API level.
	 */
	final String findAvcDecoder() {
		if (Build.VERSION.SDK_INT < 21) {
			String decoderName;
			int codecCount = MediaCodecList.getCodecCount();
			boolean found = false;
			int codecIndex = 0;

			while (codecIndex < codecCount) {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(codecIndex);
				// Codecs whose names start with "OMX.google." are skipped in every branch, so only
				// other decoders qualify.
				if (!codecInfo.isEncoder() && !codecInfo.getName().startsWith("OMX.google.")) {
					String[] supportedTypes = codecInfo.getSupportedTypes();
					for (int typeIndex = 0; typeIndex < supportedTypes.length; typeIndex++) {
						if (supportedTypes[typeIndex].equals("video/avc")) {
							found = true;
							break;
						}
					}
					if (found) {
						break;
					}
				}
				codecIndex++;
			}

			// After a full scan without a match codecIndex equals the count, so the found flag
			// guards the lookup.
			decoderName = found ? MediaCodecList.getCodecInfoAt(codecIndex).getName() : "";
			return decoderName;
		} else {
			try {
				MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
				boolean found = false;
				int codecIndex = 0;

				while (codecIndex < codecInfos.length) {
					if (!codecInfos[codecIndex].isEncoder() && !codecInfos[codecIndex].getName().startsWith("OMX.google.")) {
						String[] supportedTypes = codecInfos[codecIndex].getSupportedTypes();
						for (int typeIndex = 0; typeIndex < supportedTypes.length; typeIndex++) {
							if (supportedTypes[typeIndex].equals("video/avc")) {
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}
					codecIndex++;
				}

				return found ? codecInfos[codecIndex].getName() : "";
			} catch (IllegalArgumentException e) {
				// If listing the codecs throws IllegalArgumentException, a format at decoderWidth
				// by decoderHeight is matched instead, with the same prefix rule.
				MediaFormat format = MediaFormat.createVideoFormat("video/avc", decoderWidth, decoderHeight);
				String decoderName = new MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(format);
				if (decoderName == null) {
					return "";
				}
				if (decoderName.startsWith("OMX.google.")) {
					return "";
				}
				return decoderName;
			}
		}
	}

	/**
	 * Fixed reply listing one Classic theme and its transitions; nothing in it depends on server
	 * state.
	 */
	static void sendSlideshowFeatures(mainServer server, Socket socket) {
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\"  \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\r\n"
				+ "<plist version=\"1.0\">\r\n"
				+ "<dict>\n"
				+ "\t<key>themes</key>\n"
				+ "\t<array>\n"
				+ "\t\t<dict>\n"
				+ "\t\t\t<key>key</key>\n"
				+ "\t\t\t<string>Classic</string>\n"
				+ "\t\t\t<key>name</key>\n"
				+ "\t\t\t<string>Classic</string>\n"
				+ "\t\t\t<key>transitions</key>\n"
				+ "\t\t\t<array>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>None</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>None</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>directions</key>\n"
				+ "\t\t\t\t\t<array>\n"
				+ "\t\t\t\t\t\t<string>up</string>\n"
				+ "\t\t\t\t\t\t<string>down</string>\n"
				+ "\t\t\t\t\t\t<string>left</string>\n"
				+ "\t\t\t\t\t\t<string>right</string>\n"
				+ "\t\t\t\t\t</array>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>Cube</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>Cube</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>Dissolve</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>Dissolve</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>Droplet</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>Droplet</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>FadeThruColor</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>Fade Through White</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>directions</key>\n"
				+ "\t\t\t\t\t<array>\n"
				+ "\t\t\t\t\t\t<string>up</string>\n"
				+ "\t\t\t\t\t\t<string>down</string>\n"
				+ "\t\t\t\t\t\t<string>left</string>\n"
				+ "\t\t\t\t\t\t<string>right</string>\n"
				+ "\t\t\t\t\t</array>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>Flip</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>Flip</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>TileFlip</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>Mosaic Flip</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>directions</key>\n"
				+ "\t\t\t\t\t<array>\n"
				+ "\t\t\t\t\t\t<string>up</string>\n"
				+ "\t\t\t\t\t\t<string>down</string>\n"
				+ "\t\t\t\t\t\t<string>left</string>\n"
				+ "\t\t\t\t\t\t<string>right</string>\n"
				+ "\t\t\t\t\t</array>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>MoveIn</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>Move In</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>directions</key>\n"
				+ "\t\t\t\t\t<array>\n"
				+ "\t\t\t\t\t\t<string>left</string>\n"
				+ "\t\t\t\t\t\t<string>right</string>\n"
				+ "\t\t\t\t\t</array>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>PageFlip</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>Page Flip</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>directions</key>\n"
				+ "\t\t\t\t\t<array>\n"
				+ "\t\t\t\t\t\t<string>up</string>\n"
				+ "\t\t\t\t\t\t<string>down</string>\n"
				+ "\t\t\t\t\t\t<string>left</string>\n"
				+ "\t\t\t\t\t\t<string>right</string>\n"
				+ "\t\t\t\t\t</array>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>Push</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>Push</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>directions</key>\n"
				+ "\t\t\t\t\t<array>\n"
				+ "\t\t\t\t\t\t<string>up</string>\n"
				+ "\t\t\t\t\t\t<string>down</string>\n"
				+ "\t\t\t\t\t\t<string>left</string>\n"
				+ "\t\t\t\t\t\t<string>right</string>\n"
				+ "\t\t\t\t\t</array>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>Reveal</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>Reveal</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>Twirl</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>Twirl</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t\t<dict>\n"
				+ "\t\t\t\t\t<key>directions</key>\n"
				+ "\t\t\t\t\t<array>\n"
				+ "\t\t\t\t\t\t<string>up</string>\n"
				+ "\t\t\t\t\t\t<string>down</string>\n"
				+ "\t\t\t\t\t\t<string>left</string>\n"
				+ "\t\t\t\t\t\t<string>right</string>\n"
				+ "\t\t\t\t\t</array>\n"
				+ "\t\t\t\t\t<key>key</key>\n"
				+ "\t\t\t\t\t<string>Wipe</string>\n"
				+ "\t\t\t\t\t<key>name</key>\n"
				+ "\t\t\t\t\t<string>Wipe</string>\n"
				+ "\t\t\t\t</dict>\n"
				+ "\t\t\t</array>\n"
				+ "\t\t</dict>\n"
				+ "\t</array>\n"
				+ "</dict>\n"
				+ "</plist>\n";
		sendResponse(socket, "HTTP/1.1 200 OK\r\nDate: " + PlistResponder.formatDate()
				+ "\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: " + plist.length() + "\r\n\r\n" + plist);
	}

	/**
	 * UID of this app from the package manager, or -1 if its own package is not found; appContext
	 * must already be set.
	 */
	private int getAppUid() {
		try {
			return getPackageManager().getApplicationInfo(appContext.getPackageName(), 1).uid;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Minimal 200 reply whose plist has errorCode 0; sendNoErrorReply below sends the same bytes.
	 */
	static void sendNoErrorResponse(mainServer server, Socket socket) {
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n"
				+ "<dict>\n"
				+ "\t<key>errorCode</key>\n"
				+ "\t<integer>0</integer>\n"
				+ "</dict>\n"
				+ "</plist>\n";
		sendResponse(socket, "HTTP/1.1 200 OK\r\nDate: " + PlistResponder.formatDate()
				+ "\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: " + plist.length() + "\r\n\r\n" + plist);
	}

	/**
	 * Package-level entry to resolveHostAddress; server is unused.
	 */
	static String lookupHost(mainServer server, String urlText) {
		return resolveHostAddress(urlText);
	}

	static void sendNoErrorReply(mainServer server, Socket socket) {
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n"
				+ "<dict>\n"
				+ "\t<key>errorCode</key>\n"
				+ "\t<integer>0</integer>\n"
				+ "</dict>\n"
				+ "</plist>\n";
		sendResponse(socket, "HTTP/1.1 200 OK\r\nDate: " + PlistResponder.formatDate()
				+ "\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: " + plist.length() + "\r\n\r\n" + plist);
	}

	static boolean isDecoderStarted(mainServer server) {
		return false;
	}

	static boolean isDecoderConfigured(mainServer server) {
		return false;
	}

	static boolean isSurfaceReady(mainServer server) {
		return false;
	}

	// Base64 token: 10 bytes of the current time in seconds followed by random bytes
	static String generateSessionToken(mainServer server) {
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[27];
		random.nextBytes(bytes);
		// The first 10 bytes become the ASCII digits of the epoch seconds, so only the last 17 of
		// the 27 bytes stay random.
		System.arraycopy(("" + System.currentTimeMillis() / 1000L).getBytes(), 0, bytes, 0, 10);
		// 27 bytes encode to exactly 36 Base64 characters with no padding and no line break.
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * Must run after aesKey and aesIv are set and before decryptData; it starts a new CTR stream.
	 * Exceptions are only printed, leaving the previous cipher, or none, in place.
	 */
	public final void initCipher() {
		try {
			keySpec = new SecretKeySpec(aesKey, "AES");
			cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(1, keySpec, new IvParameterSpec(aesIv));
			// Dropping the leftover count keeps keystream from an earlier stream from leaking into
			// the new one.
			keystreamRemaining = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the system package installer UI for apkFile through a VIEW intent with the Android
	 * archive MIME type.
	 */
	public final void installApk(File apkFile) {
		Uri packageUri = Uri.fromFile(apkFile);
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setFlags(268435456);
		intent.setDataAndType(packageUri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * True when the package manager can parse apkPath as an archive; a null result or any
	 * exception gives false.
	 */
	public final boolean isApkFile(String apkPath) {
		try {
			return getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES) != null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; clients can only start the service.
		return null;
	}

	// The mirror listener, at the resolution that AllCast.setMirrorResolution saved
	final void startMirrorListener() {
		// Width and height must be set before the thread starts, because mirror decoding reads
		// them.
		decoderWidth = preferences.getInt("mirror_resolution_width", 1280);
		decoderHeight = preferences.getInt("mirror_resolution_height", 720);
		mirrorThread = new MirrorListenerThread(this);
		mirrorThread.start();
	}

	/**
	 * Setup must follow this order: the singletons, then the receiver, then the server sockets,
	 * then the cache path and responder, then the listener threads. Missing singletons or a false
	 * result from startAirplayServers stop the service before any thread starts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		sessionState = SessionState.getInstance();
		if (sessionState == null) {
			stopSelf();
		} else {
			jdns = JDNS.getInstance();
			if (jdns == null) {
				stopSelf();
			} else {
				networkInfo = NetworkStatus.getInstance(this);
				preferences = PreferenceManager.getDefaultSharedPreferences(this);
				currentUri = "";
				intentFilter = new IntentFilter();
				intentFilter.addAction("com.hpplaysdk.happyplay.QUERY_AIRPLAY_STATUS");
				intentFilter.addAction("com.hpplaysdk.photo.AIRPLAY_STOP_SLIDER_BY_USER");
				intentFilter.addAction("com.hpplaysdk.music.AIRPLAY_STOP_MUSIC");
				intentFilter.addAction("com.hpplaysdk.happyplay.MIRROR_BACK_PRESSED");
				// Registered before the servers start; receiverRegistered lets onDestroy
				// unregister it only if this ran.
				registerReceiver(playbackReceiver, intentFilter);
				receiverRegistered = true;

				if (!startAirplayServers()) {
					Logger.debug("Server", "AllCast Created Error");
					stopSelf();
				} else {
					// The photo cache is emptied on every start so files from an earlier run are
					// not shown.
					File cacheDir = new File(sessionState.dataDir + "/cache/");
					if (cacheDir.isDirectory()) {
						File[] files = cacheDir.listFiles();
						for (int i = 0; i < files.length; i++) {
							files[i].delete();
						}
					}

					// appContext, cachePath and plistResponder are set before the listener threads
					// start, because the handlers and rewritePlaylist read them.
					appContext = getApplicationContext();
					cachePath = getCacheDir().getAbsolutePath();
					plistResponder = new PlistResponder();

					airplayThread = new AirPlayListenerThread(this);
					airplayThread.start();

					if (preferences.getBoolean("happyplay_is_mirror_enabled", true) && Build.VERSION.SDK_INT >= 16) {
						startMirrorListener();
					}

					// Message 3 is posted right after the listeners start.
					mirrorStatusHandler.sendEmptyMessage(3);
					sessionState.hasAudio = true;

					// Runs after the listeners are already started, so a UID above 1000 stops a
					// service whose threads then end through onDestroy.
					if (getAppUid() > 1000) {
						stopSelf();
						Logger.debug("Server", "Not Support The App!!!");
					} else {
						Logger.debug("Server", "AllCast Started");
					}
				}
			}
		}
	}

	/**
	 * Tears down in order: the receiver, then every session socket and the playback flags under
	 * the lock, then the executors and server sockets. Closing the server sockets makes the
	 * blocked accept calls throw, which ends both listener loops.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (receiverRegistered) {
			receiverRegistered = false;
			unregisterReceiver(playbackReceiver);
		}

		Logger.debug("Server", "All Cast Stopped!");

		// Set before any socket closes, so a loop woken by a closed socket sees the stop flag.
		stopRequested = true;
		lock.lock();

		// Errors closing one socket are skipped so the rest still close.
		for (int i = 0; i < sessions.size(); i++) {
			try {
				for (int c = 0; c < sessions.get(i).sockets.size(); c++) {
					try {
						sessions.get(i).sockets.get(c).close();
					} catch (IOException ee) {
						ee.printStackTrace();
					} catch (NullPointerException ee) {
					}
				}
			} catch (IndexOutOfBoundsException ee) {
			}
		}

		if (sessionState != null) {
			if (sessionState.playing) {
				sessionState.playing = false;
				sessionState.sdpText = null;
				sessionState.sessionCookie = null;

				// Only when something was playing: streaming state and socket references are
				// cleared, and message 2 is posted to the status handler after 100 ms.
				mirrorStatusHandler.sendEmptyMessageDelayed(2, 100L);
				sessionState.active = false;
				streaming = false;
				sessionState.looping = false;
				sessionState.buffering = false;
				sessionState.dataSocket = null;
			}

			sessionState.ready = false;
			sessionState.buffering = false;
			sessionState.playing = false;
			sessionState.muted = false;
		}

		// Released before the server sockets close, since closing them only ends the listener
		// threads.
		lock.unlock();

		// shutdownNow interrupts running handlers before the server socket closes; it is paired
		// with the socket because both were created together.
		if (airplayServerSocket != null && !airplayServerSocket.isClosed()) {
			try {
				airplayExecutor.shutdownNow();
				airplayServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (mirrorServerSocket != null && !mirrorServerSocket.isClosed()) {
			try {
				mirrorExecutor.shutdownNow();
				mirrorServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		currentUri = "";
		// Dropping jdns and clearing hasAudio mark the service as gone for code that checks
		// sessionState.
		jdns = null;
		if (sessionState != null) {
			sessionState.hasAudio = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// it is started again.
		return START_NOT_STICKY;
	}
}
