/*
 * Background thread that decodes the file path in Photo.imageSource in two passes, bounds first
 * and then a down-sampled bitmap. It stores the result in Photo.bitmap and posts message 1, so
 * PhotoHandler shows the image or finishes when it is null.
 */
package com.hpplay.player;

import android.graphics.BitmapFactory;
import android.os.Message;

final class PhotoFileThread extends Thread {

	private Photo photo;

	/**
	 * constructor for loading an image from a file
	 * 
	 * @param photo
	 *            the activity that shows the image
	 */
	PhotoFileThread(Photo photo) {
		this.photo = photo;
	}

	@Override
	public final void run() {
		if (this.photo.bitmap != null) {
			this.photo.bitmap = null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(this.photo.imageSource, options);
		// Uses the same power-of-two search as Photo.downloadBitmap. For example, 2400 wide and
		// 1080 high needs i = 1, since 2400 exceeds 1920 but 1200 fits, giving inSampleSize 2. An
		// unreadable file leaves the bounds at -1, so i stays 0 and the second decode returns
		// null.
		int i = 0;

		// 1920x1080;  1920门限
		while ((options.outWidth >> i > 1920)
				|| ((options.outHeight >> i) > 1080))
			i++;
		options.inSampleSize = 1 << i;
		options.inJustDecodeBounds = false;
		this.photo.bitmap = BitmapFactory.decodeFile(this.photo.imageSource,
				options);
		Message msg = new Message();
		msg.what = 1;
		this.photo.uiHandler.sendMessage(msg);
	}
}
