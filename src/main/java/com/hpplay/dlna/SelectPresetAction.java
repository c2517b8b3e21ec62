/*
 * Handles SelectPreset by passing the PresetName argument to setPresetName, which stores it in
 * render.presetName for later ListPresets replies. Nothing is added to the response list.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class SelectPresetAction implements ActionHandler {

	private MediaRendererDevice device;

	public SelectPresetAction(MediaRendererDevice paramMediaRendererDevice) {
		this.device = paramMediaRendererDevice;
	}

	@Override
	public final void handle(Attributes paramAttributes, List paramList) throws ActionException {
		if (null == this.device.renderingControl) {
			throw new ActionException(501, "SelectPreset Handler Not Specified");
		}
		// InstanceID is parsed but its value is not used
		Long.valueOf(paramAttributes.getValue("InstanceID")).longValue();
		// The name is passed on exactly as given, with no check against any set of allowed
		// presets.
		String str = paramAttributes.getValue("PresetName");

		this.device.renderingControl.setPresetName(str);
	}
}
