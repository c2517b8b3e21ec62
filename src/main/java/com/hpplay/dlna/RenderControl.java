/*
 * Forwards rendering-control requests to the shared render object. Setters update its audio state
 * and call render.control only when the media type is video or audio. Getters read the audio
 * manager, the mute flag or presetName into Argument2 holders, and volume is converted between a
 * 0-100 scale and the player's 0-15 scale or the music stream's own steps.
 */
package com.hpplay.dlna;

import android.media.AudioManager;

import app.net.Argument2;
import com.hpplay.happyplay.MediaTypes;

public class RenderControl
{
	final dlnaRender render;

	RenderControl(dlnaRender paramRender)
	{
		this.render = paramRender;
	}

	public void setVolume(char volume)//设置音量
	{
		render.applyVolume(volume);
		// The int cast truncates. For example, volume 50 gives 50/100*15 = 7.5, stored as step 7,
		// while 100 gives 15.
		int step = (int) ((volume / 100.0F) * 15.0F);

		if (render.mediaType.equals(MediaTypes.VIDEO))
		{
			render.control.setVolume("dlna_with_no_session_id", step);
		}
		else if (render.mediaType.equals(MediaTypes.AUDIO))
		{
			render.control.setVolume("dlna_with_no_session_id", step);
		}
	}

	public void getMute(Argument2<Boolean> result)
	{
		if (render.muted)
		{
			result.value = true;
		}
		else
		{
			result.value = false;
		}
	}

	public void setPresetName(String presetName)
	{
		render.presetName = presetName;
	}

	public void setMute(boolean paramBoolean)
	{
		render.muted = paramBoolean;

		render.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, render.muted);
		if (render.mediaType.equals(MediaTypes.VIDEO))
		{
			render.control.setMute("dlna_with_no_session_id", render.muted);
		}
		if (render.mediaType.equals(MediaTypes.AUDIO))
		{
			render.control.setMute("dlna_with_no_session_id", render.muted);
		}

	}

	public void getVolume(Argument2<Character> paramArgument)
	{
		// Reverses applyVolume. For example, stream volume 7 of 15 gives 7/15*100 = 46.67,
		// truncated to 46, so a set-then-get round trip can come back lower than what was set. The
		// & 0xFF keeps only the low byte.
		float f = render.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) render.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100.0F;
	    paramArgument.value = ((char)((int)f & 0xFF));
	}


	public void getPresetName(Argument2<String> paramArgument)
	{
		paramArgument.value = render.presetName;
	}
}
