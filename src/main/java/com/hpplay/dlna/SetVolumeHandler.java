/*
 * Handles the RenderingControl SetVolume action by passing DesiredVolume to renderingControl,
 * failing with ActionException 501 while that field is null.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class SetVolumeHandler implements ActionHandler {
    private MediaRendererDevice renderer;

    public SetVolumeHandler(MediaRendererDevice renderer) {
        this.renderer = renderer;
    }

    @Override // app.upnp.ActionHandler
    public final void handle(Attributes parameters, List results) throws ActionException {
        if (this.renderer.renderingControl == null) {
            throw new ActionException(501, "SetVolume Handler Not Specified");
        }
        // The result is dropped; a missing or non-numeric InstanceID still throws
        // NumberFormatException here, before the volume changes.
        Long.valueOf(parameters.getValue("InstanceID")).longValue();
        parameters.getValue("Channel");
        // The cast to char keeps the low 16 bits, so 50 stays 50 but -1 arrives as 65535.
        this.renderer.renderingControl.setVolume((char) Integer.valueOf(parameters.getValue("DesiredVolume")).intValue());
    }
}
