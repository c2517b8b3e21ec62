/*
 * The renderer's video screen. DMRService starts it with the com.eltavan.UPNP_PLAY_ACTION intent
 * when a remote control point plays a video: it plays media_uri in the platform's VideoView. While
 * it runs it follows the renderer's UPNP_PLAY/PAUSE/STOP/SETVOLUME/SETMUTE broadcasts and reports
 * what it does with the com.eltavan.mediacenter.PLAY_* broadcasts (state, position each second, a
 * volume changed with the keys), which DMRService hands to the renderer.
 */
package com.eltavan.mediacenter;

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
import android.widget.VideoView;

import org.cybergarage.util.Debug;

/**
 * Mirrors MusicPlayer, but the platform's VideoView manages the MediaPlayer and its prepared
 * state, so there is no prepared flag of its own.
 */
public class VideoPlayer extends Activity {
	/**
	 * DeviceBrowser.open reads this field directly to decide whether to broadcast to this screen
	 * or start it.
	 */
	public static boolean running = false;
	private VideoView mVideo = null;
	private String mUri = null;
	private Handler mHandler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		running = true;
		mVideo = (VideoView) findViewById(R.id.video_view);
		// Called each time a URI set by play() is prepared. The loop is removed before it is
		// posted again, so a second source does not start a second one-second loop that would
		// double the position broadcasts.
		mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mVideo.start();
				sendState("PLAY_PLAYING");
				mHandler.removeCallbacks(mRefresh);
				mHandler.post(mRefresh);
			}
		});
		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		// Returning true keeps VideoView from also calling the completion listener.
		mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Debug.e("VideoPlayer", "error " + what + " playing " + mUri);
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
		play(getIntent());
	}

	protected void onDestroy() {
		running = false;
		unregisterReceiver(mReceiver);
		mHandler.removeCallbacks(mRefresh);
		// The position loop is removed before stopPlayback, since mRefresh queries mVideo.
		mVideo.stopPlayback();
		sendState("PLAY_STOPPED");
		super.onDestroy();
	}

	private void play(Intent intent) {
		mUri = intent.getStringExtra("media_uri");
		Debug.d("VideoPlayer", "play " + mUri);
		// Replaces whatever is playing. PLAY_PLAYING is sent only when the new source is prepared.
		mVideo.setVideoURI(Uri.parse(mUri));
	}

	private void sendState(String state) {
		sendBroadcast(new Intent("com.eltavan.mediacenter." + state));
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Same percentage as MusicPlayer. For example, 10 of 15 gives 1000/15 = 66.
			int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			sendBroadcast(new Intent("com.eltavan.mediacenter.PLAY_SETVOLUME").putExtra("volume", volume));
		}
		return super.onKeyUp(keyCode, event);
	}

	private Runnable mRefresh = new Runnable() {
		public void run() {
			Intent intent = new Intent("com.eltavan.mediacenter.PLAY_POSTION_REFRESH");
			// The values come from VideoView in milliseconds.
			intent.putExtra("position", mVideo.getCurrentPosition());
			intent.putExtra("duration", mVideo.getDuration());
			sendBroadcast(intent);
			mHandler.postDelayed(this, 1000);
		}
	};

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			if ("com.eltavan.UPNP_PLAY_ACTION".equals(action) && "video/*".equals(intent.getStringExtra("media_type"))) {
				// The same URI resumes playback whenever the view is not playing, and PLAY_PLAYING
				// is reported at once.
				if (!mUri.equals(intent.getStringExtra("media_uri")))
					play(intent);
				else if (!mVideo.isPlaying()) {
					mVideo.start();
					sendState("PLAY_PLAYING");
				}
			} else if ("com.eltavan.UPNP_PAUSE_ACTION".equals(action)) {
				if (mVideo.isPlaying()) {
					mVideo.pause();
					sendState("PLAY_PAUSED");
				}
			} else if ("com.eltavan.UPNP_STOP_ACTION".equals(action)) {
				finish();
			} else if ("com.eltavan.UPNP_SETVOLUME_ACTION".equals(action)) {
				// Maps 0–100 back onto the stream's range. For example, 100 gives the maximum
				// index exactly.
				am.setStreamVolume(AudioManager.STREAM_MUSIC,
						intent.getIntExtra("volume", 0) * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, 0);
			} else if ("com.eltavan.UPNP_SETMUTE_ACTION".equals(action)) {
				am.setStreamMute(AudioManager.STREAM_MUSIC, intent.getBooleanExtra("mute", false));
			}
		}
	};
}
