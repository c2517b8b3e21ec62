/*
 * Broadcast receiver owned by Mirror that either finishes the activity or recomputes the
 * SurfaceView's pixel size, depending on the broadcast. It reads and writes Mirror's fields
 * directly (screen size, layout size, scaleMode and SessionState), which relies on delivery on the
 * main thread, as registerReceiver does without a handler. Size changes arrive either from an
 * outside sender or from MirrorHandler's message 3, which re-sends the current frame size.
 */
package com.hpplay.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

public class MirrorReceiver extends BroadcastReceiver {

	private Mirror mirror;

	/**
	 * constructor for generating an event receiver
	 */
	public MirrorReceiver(Mirror mirror) {
		this.mirror = mirror;
	}

	/**
	 * stops the mirror or resizes its surface
	 * 
	 * @param context
	 *            the receiving context
	 * @param intent
	 *            the broadcast
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts without an intent or an action are ignored.
		if (intent == null)
			return;
		if (intent.getAction() == null)
			return;
		String action = intent.getAction();
		if (action.equals("com.hpplaysdk.happyplay.MIRROR_STOP")) {
			this.mirror.finish();
		} else if (action.equals("com.hpplaysdk.happyplay.MIRROR_SIZE_ADJUST")) {
			Bundle extras = intent.getExtras();
			int width = extras.getInt("WIDTH", this.mirror.screenWidth);
			int height = extras.getInt("HEIGHT", this.mirror.screenHeight);
			this.mirror.playerConfig.screenWidth = width;
			this.mirror.playerConfig.screenHeight = height;
			this.mirror.layoutHeight = height;
			this.mirror.layoutWidth = width;
			this.mirror.surfaceView
					.setLayoutParams(new FrameLayout.LayoutParams(width, height,
							Gravity.CENTER));
			this.mirror.playerConfig.boxedFlag = true;
		} else if (action.equals("com.hpplaysdk.happyplay.MIRROR_SIZE_CHANGED")) {
			// Missing WIDTH and HEIGHT extras fall back to the last frame size held in
			// SessionState.
			Bundle extras = intent.getExtras();
			int videoWidth = extras.getInt("WIDTH",
					this.mirror.playerConfig.outWidth);
			int videoHeight = extras.getInt("HEIGHT",
					this.mirror.playerConfig.outHeight);
			extras.getInt("ROTATION",
					this.mirror.playerConfig.rotation);
			if (this.mirror.playerConfig.playing) {
				// A zero screen dimension would make screenRatio infinite or NaN, so the display
				// is measured again first.
				if ((this.mirror.screenHeight == 0)
						|| (this.mirror.screenWidth == 0)) {
					Point p = new Point();
					this.mirror.getWindowManager().getDefaultDisplay()
							.getRealSize(p);
					this.mirror.screenWidth = p.x;
					this.mirror.screenHeight = p.y;
					this.mirror.layoutWidth = this.mirror.screenWidth;
					this.mirror.layoutHeight = this.mirror.screenHeight;
				}
				int height = videoHeight;
				int width = videoWidth;
				// A zero video dimension is replaced by the screen's, so the video ratio never
				// divides by a zero height once the screen is measured.
				if (height == 0)
					height = this.mirror.screenHeight;
				if (width == 0)
					width = this.mirror.screenWidth;
				float screenRatio = (float) this.mirror.screenWidth / this.mirror.screenHeight;
				float videoRatio = (float) width / height;
				// Mode 0, and any mode other than 1 and 2, fits the whole video inside the screen
				// while keeping its ratio; mode 2 stretches it to the full screen; mode 1 keeps
				// the video's own size. Example: a 1920x1080 screen (ratio 1.78) with a 1080x1920
				// video (ratio 0.5625) gives width 1080*0.5625 = 607 and height 1080, centered
				// with bars on both sides.
				if (this.mirror.scaleMode == 0)
					if (videoRatio > screenRatio) {
						height = (int) (this.mirror.screenWidth / videoRatio);
						width = this.mirror.screenWidth;
					} else {
						width = (int) (this.mirror.screenHeight * videoRatio);
						height = this.mirror.screenHeight;
					}
				else if ((this.mirror.scaleMode != 1)
						&& (this.mirror.scaleMode != 2)) {
					if (videoRatio > screenRatio) {
						height = (int) (this.mirror.screenWidth / videoRatio);
						width = this.mirror.screenWidth;
					} else {
						width = (int) (this.mirror.screenHeight * videoRatio);
						height = this.mirror.screenHeight;
					}
				} else if (this.mirror.scaleMode == 2) {
					height = this.mirror.screenHeight;
					width = this.mirror.screenWidth;
				}
				if (Math.abs(this.mirror.layoutWidth - width) < 10)
					Math.abs(this.mirror.layoutHeight - height);
				// The applied size is remembered so MirrorSurfaceCallback can compare the holder's
				// reported size against it.
				this.mirror.layoutWidth = width;
				this.mirror.layoutHeight = height;
				this.mirror.surfaceView
						.setLayoutParams(new FrameLayout.LayoutParams(width, height,
								Gravity.CENTER));
				this.mirror.playerConfig.boxedFlag = true;
			}
		} else if (action
				.equals("com.hpplaysdk.happyplay.MIRROR_DISPLAYMODE_CHANGED")) {
			// Re-reads the display mode with the same reduction as Mirror.onCreate, then refits
			// the last frame size from SessionState rather than from extras.
			this.mirror.scaleMode = this.mirror.prefs.getInt(
					"mirror_display_mode_index", 0);
			this.mirror.scaleMode %= 1920;
			this.mirror.scaleMode %= (1920 / 120);
			if (this.mirror.scaleMode > 2)
				this.mirror.scaleMode = 0;
			if (this.mirror.playerConfig.playing) {
				if ((this.mirror.screenHeight == 0)
						|| (this.mirror.screenWidth == 0)) {
					Point p = new Point();
					this.mirror.getWindowManager().getDefaultDisplay()
							.getRealSize(p);
					this.mirror.screenWidth = p.x;
					this.mirror.screenHeight = p.y;
					this.mirror.layoutWidth = this.mirror.screenWidth;
					this.mirror.layoutHeight = this.mirror.screenHeight;
				}
				int width = this.mirror.playerConfig.outWidth;
				int height = this.mirror.playerConfig.outHeight;
				if (height == 0)
					height = this.mirror.screenHeight;
				if (width == 0)
					width = this.mirror.screenWidth;
				float screenRatio = (float) this.mirror.screenWidth / this.mirror.screenHeight;
				float videoRatio = (float) width / height;
				if (this.mirror.scaleMode == 0)
					if (videoRatio > screenRatio) {
						height = (int) (this.mirror.screenWidth / videoRatio);
						width = this.mirror.screenWidth;
					} else {
						width = (int) (this.mirror.screenHeight * videoRatio);
						height = this.mirror.screenHeight;
					}
				else if ((this.mirror.scaleMode != 1)
						&& (this.mirror.scaleMode != 2)) {
					if (videoRatio > screenRatio) {
						height = (int) (this.mirror.screenWidth / videoRatio);
						width = this.mirror.screenWidth;
					} else {
						width = (int) (this.mirror.screenHeight * videoRatio);
						height = this.mirror.screenHeight;
					}
				} else if (this.mirror.scaleMode == 2) {
					height = this.mirror.screenHeight;
					width = this.mirror.screenWidth;
				}
				if (Math.abs(this.mirror.layoutWidth - width) < 10)
					Math.abs(this.mirror.layoutHeight - height);
				this.mirror.layoutWidth = width;
				this.mirror.layoutHeight = height;
				this.mirror.surfaceView
						.setLayoutParams(new FrameLayout.LayoutParams(width,
								height, Gravity.CENTER));
			}
		}
	}
}
