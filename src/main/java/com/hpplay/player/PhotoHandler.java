/*
 * Main-thread handler for Photo: message 1 shows the bitmap a load thread left in Photo.bitmap
 * with the fade-in, or finishes when the bitmap or view is null, and message 2 is the delayed
 * finish after a DLNA slideshow stop.
 */
package com.hpplay.player;

import android.os.Handler;
import android.os.Message;

final class PhotoHandler extends Handler {
	private Photo photo;

	PhotoHandler(Photo photo) {
		this.photo = photo;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		default:
			break;
		case 1:
			if ((this.photo.bitmap == null) || (this.photo.imageView == null)) {
				this.photo.clearAndFinish();
			} else {
				this.photo.imageView.setImageBitmap(this.photo.bitmap);
				this.photo.imageView.startAnimation(this.photo.fadeIn);
				System.gc();
			}
			break;
		case 2:
			this.photo.clearAndFinish();
		}
	}
}
