/*
 * Main-thread handler for Mirror with two messages. Message 3 broadcasts the current frame size
 * from SessionState as MIRROR_SIZE_CHANGED so MirrorReceiver refits the view. Message 1 is a
 * statistics tick that reschedules itself every two seconds until Mirror.onPause removes it.
 */
package com.hpplay.player;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

final class MirrorHandler extends Handler {
	private Mirror mirror;

	MirrorHandler(Mirror mirror) {
		this.mirror = mirror;
	}

	public final void handleMessage(Message message) {
		switch (message.what) {
		default:
			break;
		case 3:
			Intent intent = new Intent(
					"com.hpplaysdk.happyplay.MIRROR_SIZE_CHANGED");
			Bundle bundle = new Bundle();
			bundle.putInt("WIDTH", this.mirror.playerConfig.outWidth);
			bundle.putInt("HEIGHT", this.mirror.playerConfig.outHeight);
			bundle.putInt("ROTATION", this.mirror.playerConfig.rotation);
			intent.putExtras(bundle);
			this.mirror.sendBroadcast(intent);
			break;
		case 1:
			// Deltas are taken from the running counters in receivedBytes, receivedPackets and
			// renderedFrames since the previous tick, about 2 s earlier.
			this.mirror.byteDelta = this.mirror.playerConfig.receivedBytes
					- this.mirror.prevByteCount;
			this.mirror.packetDelta = this.mirror.playerConfig.receivedPackets
					- this.mirror.prevPacketCount;
			this.mirror.prevByteCount = this.mirror.playerConfig.receivedBytes;
			this.mirror.prevPacketCount = this.mirror.playerConfig.receivedPackets;
			this.mirror.frameDelta = (this.mirror.playerConfig.renderedFrames - this.mirror.prevFrameCount);
			this.mirror.prevFrameCount = this.mirror.playerConfig.renderedFrames;
			if (this.mirror.playerConfig.videoEnabled) {
				// The view follows videoEnabled on each tick.
				if (this.mirror.fpsView.getVisibility() == View.INVISIBLE)
					this.mirror.fpsView.setVisibility(View.VISIBLE);
				// Values are halved to give per-second rates over the 2 s tick, and bytes are
				// divided by 2048 for kilobytes per second. For example, 60 frames, 100 packets
				// and 409600 bytes show as 30/50/200K.
				this.mirror.fpsView.setText(new StringBuilder(String
						.valueOf(this.mirror.frameDelta / 2L)).append("/")
						.append(this.mirror.packetDelta / 2).append("/")
						.append(this.mirror.byteDelta / 2048).append("K")
						.toString());
			} else if (this.mirror.fpsView.getVisibility() == View.VISIBLE)
				this.mirror.fpsView.setVisibility(View.INVISIBLE);
			this.mirror.uiHandler.sendEmptyMessageDelayed(1, 2000L);
		}
	}
}
