/*
 * Full-screen activity that shows one image at a time, fading each new bitmap in under a
 * bottom-right source label. handleIntent picks the path from the action and the TYPE extra: DLNA
 * images load over HTTP in PhotoLoadThread, and AIRPLAY images load from a file path in
 * PhotoFileThread. Both threads hand the decoded bitmap back through the bitmap field and message
 * 1 to PhotoHandler on the main thread. The ready and connected flags in SessionState are raised
 * on create and resume and cleared on pause and destroy, and a pause always finishes the activity.
 */
package com.hpplay.player;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.hpplay.happyplay.SessionState;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Photo extends Activity {

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.playerConfig.ready = false;
		this.playerConfig.connected = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	protected void onPause() {
		super.onPause();
		this.playerConfig.ready = false;
		this.playerConfig.connected = false;
		// Matches the registration in onResume; since the activity finishes here, it never returns
		// from a pause.
		unregisterReceiver(this.receiver);
		finish();
	}

	protected void onResume() {
		super.onResume();
		this.playerConfig.ready = true;
		this.playerConfig.connected = true;
		this.intentFilter = new IntentFilter();
		// These actions reach PlaybackReceiver only while the activity is resumed.
		this.intentFilter.addAction("com.hpplaysdk.photo.C_IMAGE");
		this.intentFilter.addAction("com.hpplaysdk.photo.P_IMAGE");
		this.intentFilter.addAction("com.hpplaysdk.photo.N_IMAGE");
		this.intentFilter.addAction("com.hpplaysdk.photo.STOP_SLIDER");
		registerReceiver(this.receiver, this.intentFilter);
	}

	/**
	 * onCreate, UI elements
	 */
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// hide the title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// set an overall layout
		this.rootLayout = new FrameLayout(this);
		android.view.ViewGroup.LayoutParams rootLayoutParams = new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		this.rootLayout.setLayoutParams(rootLayoutParams);
		this.rootLayout.setBackgroundColor(Color.BLACK);
		// set an image element
		this.imageView = new ImageView(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		this.imageView.setLayoutParams(lp);
		this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.imageView.setBackgroundColor(Color.BLACK);
		// put it in the main layout
		this.rootLayout.addView(this.imageView);
		// set source indicator
		titleView = new TextView(this);
		lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.RIGHT);
		titleView.setLayoutParams(lp);
		titleView.setTextColor(Color.WHITE);
		// add it also to the overall layout
		this.rootLayout.addView(titleView);
		setContentView(this.rootLayout);
		// fade the image in
		this.fadeIn = new AlphaAnimation(0.0F, 1.0F);
		this.fadeIn.setDuration(500L);
		// initial state in the shared playback state
		this.playerConfig = SessionState.getInstance();
		this.playerConfig.ready = true;
		this.playerConfig.connected = true;
		// get the intent that provoked all this
		Intent intent = getIntent();
		// Only the launching intent is handled here; onNewIntent only passes its intent to the
		// superclass.
		handleIntent(intent);
	}

	/**
	 * handle the different flavors of "photo" playback
	 * 
	 * @param intent
	 *            message containing the command and other info relative to
	 *            playback mode
	 */
	void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		// An intent without an action ends the activity at once.
		if (action == null) {
			this.imageView = null;
			finish();
		} else {
			// Without extras the previous source, type and session id stay, so on a first intent
			// mediaType keeps its constructor default of AIRPLAY; extras without a type keep it too.
			if (extras != null) {
				this.imageSource = extras.getString("IMAGE");
				this.mediaType = extras.getString("TYPE", this.mediaType);
				this.sessionId = extras.getString("SESSIONID", "");
				this.titleView.setText(extras.getString("SOURCE", ""));
			}
			// Stopping a DLNA slideshow waits 4000 ms through message 2, so the last image stays
			// on screen; any other type finishes now.
			if (action.equals("com.hpplaysdk.photo.STOP_SLIDER")) {
				if (this.mediaType.equals("DLNA"))
					this.uiHandler.sendEmptyMessageDelayed(2, 4000L);
				else {
					clearAndFinish();
				}
			} else if ((this.mediaType.equals("DLNA"))
					&& (action.equals("com.hpplaysdk.photo.C_IMAGE"))) {
				// A newly arrived DLNA image cancels a pending delayed finish before its download
				// starts.
				if (this.uiHandler.hasMessages(2))
					this.uiHandler.removeMessages(2);
				if (this.uiHandler.hasMessages(2))
					this.uiHandler.removeMessages(2);
				new PhotoLoadThread(this).start();
			} else if (this.mediaType.equals("AIRPLAY"))
				new PhotoFileThread(this).start();
			else {
				// Reached for a type that is neither DLNA nor AIRPLAY, and for a DLNA action other
				// than C_IMAGE or STOP_SLIDER.
				clearAndFinish();
			}
		}
	}

	/**
	 * Drops the bitmap, animation and view references before finishing. PhotoHandler treats a null
	 * imageView as a reason to finish rather than draw.
	 */
	final void clearAndFinish() {
		this.bitmap = null;
		this.fadeIn = null;
		this.imageView = null;
		finish();
	}

	/**
	 * the back button was pressed
	 */
	public void onBackPressed() {
		Intent intent;
		// The stop broadcast's action follows mediaType (AIRPLAY, otherwise DLNA), and SESSIONID
		// echoes the id received with the image.
		if (this.mediaType.equals("AIRPLAY")) {
			intent = new Intent(
					"com.hpplaysdk.photo.AIRPLAY_STOP_SLIDER_BY_USER");
		} else {
			intent = new Intent(
					"com.hpplaysdk.photo.DLNA_STOP_SLIDER_BY_USER");
		}
		Bundle bundle = new Bundle();
		bundle.putString("STATUS", "stopped");
		bundle.putString("REASON", "ended");
		bundle.putString("SESSIONID", sessionId);
		intent.putExtras(bundle);
		sendBroadcast(intent);
		super.onBackPressed();
		this.imageView = null;
		finish();
	}

	/**
	 * download an HTTP source
	 */
	static Bitmap downloadBitmap(String url) {
		// Fetches the URL twice: the first pass decodes only the bounds, and the second decodes
		// with a power-of-two inSampleSize so the sampled width is at most 1920 and the height at
		// most 1080. Example: 4000 wide and 3000 high gives i = 2 (3000 to 1500 to 750, and 4000
		// to 2000 to 1000), so inSampleSize is 4. Returns null on a bad URL or an I/O error, and
		// otherwise whatever decodeStream yields, which may be null.
		Bitmap bitmap =null;
		HttpURLConnection httpURLConnection = null;
		try {
			httpURLConnection = (HttpURLConnection) new URL(
					url).openConnection();
			httpURLConnection.setReadTimeout(5000);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.connect();
			InputStream inputStream = httpURLConnection.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			httpURLConnection.disconnect();

			int i = 0;

			// Each step halves both sides. Non-positive bounds from a failed first decode leave i
			// at 0.
			while ((options.outWidth >> i > 1920)
					|| (options.outHeight >> i > 1080))
				i++;

			options.inSampleSize = (1 << i);
			options.inJustDecodeBounds = false;

			httpURLConnection = (HttpURLConnection) new URL(url)
					.openConnection();
			httpURLConnection.setReadTimeout(5000);
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.connect();

			inputStream = httpURLConnection.getInputStream();
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			httpURLConnection.disconnect();
			return bitmap;
		} catch (MalformedURLException e) {
			bitmap = null;
		} catch (IOException e) {
			bitmap = null;
		} finally {
			// also closes a stream that an error left open
			if (httpURLConnection != null)
				httpURLConnection.disconnect();
		}
		return bitmap;
	}

	private String sessionId;
	// shows the image source
	private TextView titleView;
	private IntentFilter intentFilter;
	private PlaybackReceiver receiver;
	// for the bitmap to photo display
	Handler uiHandler;
	ImageView imageView;
	private FrameLayout rootLayout;
	Bitmap bitmap;
	// source and mode
	private String mediaType;
	String imageSource;
	// fade-in of a new image
	AlphaAnimation fadeIn;
	// shared playback state
	private SessionState playerConfig;

	// constructor
	public Photo() {
		this.mediaType = "AIRPLAY";
		this.bitmap = null;
		this.imageSource = "";
		this.fadeIn = null;
		this.sessionId = "";
		this.intentFilter = null;
		this.receiver = new PlaybackReceiver(this);
		this.uiHandler = new PhotoHandler(this);
	}

}
