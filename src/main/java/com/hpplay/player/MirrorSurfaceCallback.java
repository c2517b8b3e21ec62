/*
 * Tracks the SurfaceView's holder for Mirror. On creation it publishes the holder's surface and
 * the screen size to SessionState and raises keepAlive, secure and boxedFlag. On destruction it
 * clears those flags and the surface, while size changes are only logged.
 */
package com.hpplay.player;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.hpplay.happyplay.Logger;

final class MirrorSurfaceCallback implements SurfaceHolder.Callback {
	private Mirror mirror;

	MirrorSurfaceCallback(Mirror mirror) {
		this.mirror = mirror;
	}

	public final void surfaceChanged(SurfaceHolder holder,
			int format, int width, int height) {
		Logger.log("MirrorPlayer", "video SurfaceHolder Size Changed to "
				+ width + "x" + height);
		// Logs the init message only when both reported dimensions are within 10 px of the size
		// MirrorReceiver last applied.
		if ((Math.abs(this.mirror.layoutWidth - width) < 10)
				&& (Math.abs(this.mirror.layoutHeight - height) < 10))
			Logger.log("MirrorPlayer", "video SurfaceHolder Inited");
	}

	public final void surfaceCreated(SurfaceHolder holder) {
		Logger.log("MirrorPlayer", "SurfaceHolder Created");
		// surfaceReady is shared with Mirror's TextureView callbacks and stops a repeated creation
		// from replacing a surface already handed over.
		if (!this.mirror.surfaceReady) {
			this.mirror.surfaceReady = true;
			this.mirror.playerConfig.screenWidth = this.mirror.screenWidth;
			this.mirror.playerConfig.screenHeight = this.mirror.screenHeight;
			Surface surface = holder.getSurface();
			this.mirror.playerConfig.surface = surface;
			// Keeps the display on while this surface exists.
			holder.setKeepScreenOn(true);
			this.mirror.playerConfig.keepAlive = true;
			this.mirror.playerConfig.secure = true;
			this.mirror.playerConfig.boxedFlag = true;
		}
	}

	public final void surfaceDestroyed(SurfaceHolder holder) {
		Logger.log("MirrorPlayer", "SurfaceHolder Destroyed");
		// Clearing surfaceReady lets the next creation publish a fresh surface.
		this.mirror.surfaceReady = false;
		this.mirror.playerConfig.secure = false;
		this.mirror.playerConfig.boxedFlag = false;
		this.mirror.playerConfig.keepAlive = false;
		this.mirror.playerConfig.surface = null;
	}
}
