/*
 * Background thread that downloads Photo.imageSource over HTTP through Photo.downloadBitmap,
 * stores the result (null on failure) in Photo.bitmap, and posts message 1 so PhotoHandler
 * displays it on the main thread.
 */
package com.hpplay.player;

import android.os.Message;

final class PhotoLoadThread extends Thread {

	private Photo photo;

	/**
	 * constructor for loading an image over HTTP
	 * 
	 * @param photo
	 *            the activity that shows the image
	 */
	PhotoLoadThread(Photo photo) {
		this.photo = photo;
	}

	/**
	 * perform the download as asynchronous operation
	 */
	public final void run() {
		if (this.photo.bitmap != null) {
			this.photo.bitmap = null;
		}
		this.photo.bitmap = Photo.downloadBitmap(this.photo.imageSource);

		Message message = new Message();
		message.what = 1;
		this.photo.uiHandler.sendMessage(message);
	}
}
