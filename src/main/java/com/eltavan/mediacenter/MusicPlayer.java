/*
 * The renderer's music screen. DMRService starts it with the com.eltavan.UPNP_PLAY_ACTION intent
 * when a remote control point plays audio: it plays media_uri with the platform's MediaPlayer and
 * shows file_name. While it runs it follows the renderer's UPNP_PLAY/PAUSE/STOP/SETVOLUME/SETMUTE
 * broadcasts and reports what it does with the com.eltavan.mediacenter.PLAY_* broadcasts (state,
 * position each second, a volume changed with the keys), which DMRService hands to the renderer.
 */
package com.eltavan.mediacenter;

import java.io.IOException;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import org.cybergarage.util.Debug;

public class MusicPlayer extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy. DeviceBrowser.open reads it through isRunning to
	 * choose between broadcasting the new media to this screen and starting a new one.
	 */
	private static boolean running = false;
	private MediaPlayer mPlayer = null;
	/**
	 * False from each play() until onPrepared. It gates the receiver's start and pause, because
	 * MediaPlayer refuses them before it is prepared.
	 */
	private boolean mPrepared = false;
	/**
	 * The receiver compares an incoming media_uri with this to choose between loading a new source
	 * and resuming the current one.
	 */
	private String mUri = null;
	private Handler mHandler = new Handler();

	public static boolean isRunning() {
		return running;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_player);
		running = true;
		mPlayer = new MediaPlayer();
		// Runs once prepareAsync finishes. It starts playback, reports PLAY_PLAYING and starts the
		// position loop, which play() stops again on the next source.
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				mp.start();
				sendState("PLAY_PLAYING");
				mHandler.post(mRefresh);
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener. The screen closes here and onDestroy reports PLAY_STOPPED.
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Debug.e("MusicPlayer", "error " + what + " playing " + mUri);
				finish();
				return true;
			}
		});
		IntentFilter f = new IntentFilter();
		f.addAction("com.eltavan.UPNP_PLAY_ACTION");
		f.addAction("com.eltavan.UPNP_PAUSE_ACTION");
		f.addAction("com.eltavan.UPNP_STOP_ACTION");
		f.addAction("com.eltavan.UPNP_SETVOLUME_ACTION");
		f.addAction("com.eltavan.UPNP_SETMUTE_ACTION");
		registerReceiver(mReceiver, f);
		// Runs after the receiver is registered, so a stop or pause that arrives while the first
		// source is still preparing is already heard.
		play(getIntent());
	}

	protected void onDestroy() {
		running = false;
		unregisterReceiver(mReceiver);
		// The loop is removed before release(), because a pending mRefresh calls
		// getCurrentPosition on the player and would otherwise run on a released one.
		mHandler.removeCallbacks(mRefresh);
		mPlayer.release();
		sendState("PLAY_STOPPED");
		super.onDestroy();
	}

	private void play(Intent intent) {
		mUri = intent.getStringExtra("media_uri");
		Debug.d("MusicPlayer", "play " + mUri);
		((TextView) findViewById(R.id.file_name)).setText(intent.getStringExtra("file_name"));
		// The prepared flag and the position loop are reset before reset(), so nothing queries or
		// starts the player while it has no source.
		mPrepared = false;
		mHandler.removeCallbacks(mRefresh);
		try {
			// reset() returns the reused player to its idle state, which setDataSource needs. For
			// a player that already holds a source, this is what makes a second play() work.
			mPlayer.reset();
			mPlayer.setDataSource(this, Uri.parse(mUri));
			mPlayer.prepareAsync();
		} catch (IOException e) {
			Debug.e("MusicPlayer", "cannot play " + mUri, e);
			finish();
		}
	}

	private void sendState(String state) {
		sendBroadcast(new Intent("com.eltavan.mediacenter." + state));
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Turns the stream index into a percentage with integer division. For example, index 7
			// of 15 gives 7*100/15 = 46.
			int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			sendBroadcast(new Intent("com.eltavan.mediacenter.PLAY_SETVOLUME").putExtra("volume", volume));
		}
		return super.onKeyUp(keyCode, event);
	}

	private Runnable mRefresh = new Runnable() {
		public void run() {
			// Position and duration are in milliseconds. The runnable reposts itself every 1000 ms
			// until play() or onDestroy removes it.
			Intent intent = new Intent("com.eltavan.mediacenter.PLAY_POSTION_REFRESH");
			intent.putExtra("position", mPlayer.getCurrentPosition());
			intent.putExtra("duration", mPlayer.getDuration());
			sendBroadcast(intent);
			mHandler.postDelayed(this, 1000);
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Play intents for images or video are left to ImageFromUrl and VideoPlayer, which
			// register the same action.
			if ("com.eltavan.UPNP_PLAY_ACTION".equals(action) && "audio/*".equals(intent.getStringExtra("media_type"))) {
				// A different URI restarts with the new source. The same URI only resumes a
				// prepared, paused player; while it is still preparing, nothing happens.
				if (!mUri.equals(intent.getStringExtra("media_uri")))
					play(intent);
				else if (mPrepared && !mPlayer.isPlaying()) {
					mPlayer.start();
					sendState("PLAY_PLAYING");
				}
			} else if ("com.eltavan.UPNP_PAUSE_ACTION".equals(action)) {
				// Pausing only while playing keeps PLAY_PAUSED from being sent twice.
				if (mPrepared && mPlayer.isPlaying()) {
					mPlayer.pause();
					sendState("PLAY_PAUSED");
				}
			} else if ("com.eltavan.UPNP_STOP_ACTION".equals(action)) {
				finish();
			} else if ("com.eltavan.UPNP_SETVOLUME_ACTION".equals(action)) {
				// Turns a percentage back into a stream index. For example, 50 with a maximum of
				// 15 gives 750/100 = 7. Flag 0 shows no volume UI.
				am.setStreamVolume(AudioManager.STREAM_MUSIC,
						intent.getIntExtra("volume", 0) * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, 0);
			} else if ("com.eltavan.UPNP_SETMUTE_ACTION".equals(action)) {
				am.setStreamMute(AudioManager.STREAM_MUSIC, intent.getBooleanExtra("mute", false));
			}
		}
	};
}
