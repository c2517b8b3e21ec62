package com.hpplay.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by Photo while it is resumed: hands each photo broadcast (C_IMAGE, P_IMAGE, N_IMAGE,
 * STOP_SLIDER) to the screen.
 */
final class PlaybackReceiver extends BroadcastReceiver {
	private Photo photo;

	PlaybackReceiver(Photo photo) {
		this.photo = photo;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.photo.handleIntent(intent);
	}
}
