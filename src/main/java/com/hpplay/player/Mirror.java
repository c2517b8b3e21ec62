/*
 * Full-screen activity that hosts the mirroring video. It builds a black FrameLayout holding a
 * centered SurfaceView and a bottom-right statistics TextView, then hands the drawing surface to
 * the shared SessionState once the holder reports it is created. MirrorReceiver resizes that view
 * on size and display-mode broadcasts, MirrorHandler refreshes the statistics every two seconds,
 * and MirrorSurfaceCallback tracks the surface's life. The receiver is registered in onResume and
 * the activity always finishes in onPause, so it never survives a pause. It also finishes when
 * JDNS has no instance or when the playing flag is clear on resume.
 */
package com.hpplay.player;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hpplay.happyplay.JDNS;
import com.hpplay.happyplay.Logger;
import com.hpplay.happyplay.SessionState;

public class Mirror extends Activity implements TextureView.SurfaceTextureListener {

	/**
	 * a second back press within two seconds stops the mirroring
	 */
	public void onBackPressed() {
		Logger.log("MirrorPlayer", "onBackPressed");
		// The first press, or any press more than 2000 ms after the last recorded one, only shows
		// a toast and records its time. For example, presses at 10000 and 11500 ms end the
		// activity, while presses at 10000 and 12500 ms show the toast twice.
		if (System.currentTimeMillis() - lastBackPressTime > 2000) {
			Toast toast = Toast.makeText(getApplicationContext(),
					"\u5feb\u901f\u6309\u4e24\u6b21\u8fd4\u56de\u952e\u5c06\u9000\u51fa!",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			// A session that was still playing is left with looping true before playing is
			// cleared.
			if (playerConfig.playing && !playerConfig.looping) 
				playerConfig.looping = true;
			
			playerConfig.playing = false;
			finish();
		}
	}

	/**
	 * onCreate, UI elements and defaults
	 */
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Logger.log("MirrorPlayer", "created");

		// hide the title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView, which comes later in this
		// method.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		rootLayout = new FrameLayout(this); // Main Content
		android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(lp);
		rootLayout.setBackgroundColor(Color.BLACK);

		surfaceView = new SurfaceView(this);
		// WRAP_CONTENT is only a starting size; MirrorReceiver later replaces these parameters
		// with explicit pixel sizes centered in the root layout.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, 
				Gravity.CENTER);
		surfaceView.setLayoutParams(layoutParams);
		rootLayout.addView(surfaceView);
		// The callback publishes the surface to SessionState in surfaceCreated, so nothing can be
		// drawn before that.
		surfaceView.getHolder().addCallback(surfaceCallback);

		fpsView = new TextView(this);
		layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, 
				Gravity.BOTTOM | Gravity.RIGHT);
		fpsView.setLayoutParams(layoutParams);
		fpsView.setTextColor(Color.WHITE);
		fpsView.setTextSize(28);
		// insert it into the main layout
		rootLayout.addView(fpsView);
		setContentView(rootLayout);

		jdnsService = JDNS.getInstance();
		// Without a JDNS instance the activity closes before any animation or preference is set
		// up.
		if (jdnsService == null) {
			finish();
			return;
		} else {
			fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
			fadeInAnimation.setDuration(500);
			fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
			fadeOutAnimation.setDuration(300);
			// A state of -2 is replaced by the activity's requested orientation; any other value
			// is kept.
			if (this.playerConfig.state == -2) {
				this.playerConfig.state = getRequestedOrientation();
			}

			playerConfig.audioEnabled = true;
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			scaleMode = prefs.getInt("mirror_display_mode_index", 0);
			// The stored index is reduced by GENERAL_MASK, then by ASPECT_MASK (1920, then 16),
			// and anything above 2 falls back to 0, leaving 0, 1 or 2. For example, 17 stays 17
			// and then becomes 1, while 3 stays 3 and then becomes 0. MirrorReceiver repeats this
			// reduction with literals.
			scaleMode %= GENERAL_MASK;
			scaleMode %= ASPECT_MASK;
			if (scaleMode > 2) 
				scaleMode = 0;
			
			// The show-fps preference only decides whether the statistics view starts visible;
			// MirrorHandler re-checks videoEnabled on every tick.
			playerConfig.videoEnabled = prefs.getBoolean("happyplay_is_show_fps", 
					false);
			if (playerConfig.videoEnabled)
				fpsView.setText(new StringBuilder(String.valueOf(frameDelta))
						.append("/").append(packetDelta / 2).append("/")
						.append(byteDelta / 2048).append("K").toString());
			else 
				fpsView.setVisibility(View.INVISIBLE);
			// Cleared so the first surfaceCreated or onSurfaceTextureAvailable call publishes its
			// surface.
			surfaceReady = false;
			return;
		}
	}

	protected void onDestroy() {
		Logger.log("MirrorPlayer", "destroyed");
		super.onDestroy();
	}

	/**
	 * stops the statistics updates and the decoder, then leaves
	 */
	protected void onPause() {
		super.onPause();
		// Matches the registration made in onResume.
		unregisterReceiver(this.receiver);
		Logger.log("MirrorPlayer", "Pause");
		playerConfig.audioEnabled = false;
		playerConfig.active = false;
		// Message 1 is the self-rescheduling statistics tick, so removing it ends the loop.
		if (this.uiHandler.hasMessages(1)) 
			this.uiHandler.removeMessages(1);

		// Stop and release errors from the decoder are swallowed so the pause always reaches
		// finish.
		if (playerConfig.decoder != null) {
			try {
				playerConfig.decoder.stop();
				playerConfig.decoder.release();
			} catch (NullPointerException e) {
			} catch (IllegalStateException e) {
			}
		}
		playerConfig.secure = false;
		playerConfig.keepAlive = false;
		finish();
	}

	/**
	 * registers for mirror broadcasts and starts the statistics updates
	 */
	protected void onResume() {
		super.onResume();
		Logger.log("MirrorPlayer", "Resume");
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.hpplaysdk.happyplay.MIRROR_START");
		intentFilter.addAction("com.hpplaysdk.happyplay.MIRROR_STOP");
		intentFilter.addAction("com.hpplaysdk.happyplay.MIRROR_SIZE_CHANGED");
		intentFilter.addAction("com.hpplaysdk.happyplay.MIRROR_SIZE_ADJUST");
		intentFilter.addAction("com.hpplaysdk.happyplay.MIRROR_DISPLAYMODE_CHANGED");
		registerReceiver(receiver, intentFilter);
		Point p = new Point();
		// The real size covers the whole display, including areas used by system decorations, and
		// is the area the receiver fits the video into.
		getWindowManager().getDefaultDisplay().getRealSize(p);
		screenWidth = p.x;
		screenHeight = p.y;
		layoutWidth = screenWidth;
		layoutHeight = screenHeight;
		// Resets the counters MirrorHandler reads: prevFrameCount here, and receivedBytes and
		// receivedPackets in SessionState.
		prevFrameCount = 0L;
		playerConfig.receivedBytes = 0;
		playerConfig.receivedPackets = 0;
		playerConfig.audioEnabled = true;
		playerConfig.active = true;

		if (!playerConfig.playing)
			finish();
		else {
			// When a frame size is already known, message 3 re-broadcasts it so MirrorReceiver
			// sizes the view at once instead of waiting for the next size change.
			if (playerConfig.outWidth != 0
					&& playerConfig.outHeight != 0) 
				uiHandler.sendEmptyMessage(3);
			
			// The first statistics tick runs after 100 ms; MirrorHandler then reschedules itself
			// every 2000 ms.
			uiHandler.sendEmptyMessageDelayed(1, 100L);
		}
	}

	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		surfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, height, 
				Gravity.CENTER));
		Logger.log("MirrorPlayer", "onSurfaceTextureAvailable Created");
		// Only the first available texture is wrapped and published. Later calls keep the existing
		// surface but still set the three flags below.
		if (!surfaceReady) {
			surfaceReady = true;
			Surface s = new Surface(surface);
			// The screen size goes to SessionState here, as it does in MirrorSurfaceCallback.
			playerConfig.screenWidth = screenWidth;
			playerConfig.screenHeight = screenHeight;
			playerConfig.surface = s;
		}
		playerConfig.keepAlive = true;
		playerConfig.secure = true;
		playerConfig.boxedFlag = true;
	}

	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Logger.log("MirrorPlayer", "onSurfaceTextureDestroyed Destroyed");
		if (surfaceReady) {
			playerConfig.surface = null;
			surfaceReady = false;
		}
		playerConfig.keepAlive = false;
		playerConfig.secure = false;
		playerConfig.boxedFlag = false;
		// Returning true lets TextureView release the SurfaceTexture itself.
		return true;
	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		Logger.log("MirrorPlayer", "onSurfaceTextureSizeChanged " + width + ","
				+ height);
	}

	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// counts the rendered frames for the statistics display
		playerConfig.renderedFrames++;
	}

	// set once a drawing surface has been handed over
	boolean surfaceReady;
	// the main drawing element
	SurfaceView surfaceView;
	// display for the statistics values
	TextView fpsView;
	private FrameLayout rootLayout;
	// preferences data
	SharedPreferences prefs;
	// general values
	int scaleMode, screenWidth, screenHeight;
	// animations
	private AlphaAnimation fadeInAnimation;
	private AlphaAnimation fadeOutAnimation;
	// broadcast registration
	private IntentFilter intentFilter;
	private MirrorReceiver receiver;
	// shared playback state
	SessionState playerConfig;
	int prevByteCount, prevPacketCount, byteDelta, packetDelta, layoutWidth,
			layoutHeight;
	private long lastBackPressTime;
	long prevFrameCount, frameDelta;
	// reduction of the stored display mode
	private static final int GENERAL_MASK = 1920;
	private static final int ASPECT_MASK = (1920 / 120);
	// periodic statistics and size updates
	public Handler uiHandler;
	// callbacks for the SurfaceHolder
	private SurfaceHolder.Callback surfaceCallback;
	private JDNS jdnsService;

	// constructor
	public Mirror() {
		super();
		intentFilter = null;
		// The receiver, handler and surface callback each keep a reference back to this activity.
		// The handler binds to the looper of the constructing thread.
		receiver = new MirrorReceiver(this);
		playerConfig = SessionState.getInstance();
		prevByteCount = 0;
		prevPacketCount = 0;
		byteDelta = 0;
		packetDelta = 0;
		layoutWidth = 0;
		layoutHeight = 0;
		lastBackPressTime = 0L;
		prevFrameCount = 0L;
		frameDelta = 0L;
		uiHandler = new MirrorHandler(this);
		surfaceCallback = new MirrorSurfaceCallback(this);
	}

}
