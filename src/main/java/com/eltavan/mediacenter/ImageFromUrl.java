/*
 * The renderer's picture screen. DMRService starts it with the com.eltavan.UPNP_PLAY_ACTION intent
 * when a remote control point shows an image: it fetches media_uri and shows it full screen. While
 * it runs, a new UPNP_PLAY_ACTION of an image shows it and UPNP_STOP_ACTION closes the screen; it reports
 * a shown picture with com.eltavan.mediacenter.PLAY_PLAYING and its end with PLAY_STOPPED.
 */
package com.eltavan.mediacenter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import org.cybergarage.util.Debug;

public class ImageFromUrl extends Activity {
	public static boolean running = false;
	private ImageView mImage = null;
	private String mUri = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_from_url);
		running = true;
		mImage = (ImageView) findViewById(R.id.image);
		IntentFilter f = new IntentFilter();
		f.addAction("com.eltavan.UPNP_PLAY_ACTION");
		f.addAction("com.eltavan.UPNP_STOP_ACTION");
		registerReceiver(mReceiver, f);
		show(getIntent().getStringExtra("media_uri"));
	}

	protected void onDestroy() {
		running = false;
		unregisterReceiver(mReceiver);
		sendBroadcast(new Intent("com.eltavan.mediacenter.PLAY_STOPPED"));
		super.onDestroy();
	}

	/** Fetches the picture on a thread of its own and shows it, unless another was asked for since. */
	private void show(final String uri) {
		Debug.d("ImageFromUrl", "show " + uri);
		mUri = uri;
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(uri).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					Debug.e("ImageFromUrl", "cannot fetch " + uri, e);
				}
				final Bitmap picture = bitmap;
				runOnUiThread(new Runnable() {
					public void run() {
						if (!uri.equals(mUri) || isFinishing())
							return;
						if (picture == null) {
							finish();
							return;
						}
						mImage.setImageBitmap(picture);
						sendBroadcast(new Intent("com.eltavan.mediacenter.PLAY_PLAYING"));
					}
				});
			}
		}.start();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.eltavan.UPNP_STOP_ACTION".equals(intent.getAction()))
				finish();
			else if ("image/*".equals(intent.getStringExtra("media_type")))
				show(intent.getStringExtra("media_uri"));
		}
	};
}
