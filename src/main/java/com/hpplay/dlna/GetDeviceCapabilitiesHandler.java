/*
 * Answers GetDeviceCapabilities by letting avTransport fill three Argument2 holders and adding
 * their values to results as PlayMedia, RecMedia and RecQualityModes. While avTransport is null it
 * fails with ActionException 501.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import org.apache.http.message.BasicNameValuePair;

import app.net.Argument2;
import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class GetDeviceCapabilitiesHandler implements ActionHandler {
    private MediaRendererDevice renderer;

    public GetDeviceCapabilitiesHandler(MediaRendererDevice renderer) {
        this.renderer = renderer;
    }

    @Override // app.upnp.ActionHandler
    public final void handle(Attributes parameters, List results) {
        try {
            if (this.renderer.avTransport == null) {
                throw new ActionException(501, "GetDeviceCapabilities Handler Not Specified");
            }
            // Dropped after parsing; this line only makes a missing or non-numeric InstanceID
            // throw before the controller runs.
            Long.valueOf(parameters.getValue("InstanceID")).longValue();
            Argument2 playMedia = new Argument2();
            Argument2 recMedia = new Argument2();
            Argument2 recQualityModes = new Argument2();
            // The controller fills each holder's value as an out-parameter. A value that is not a
            // String makes the casts below throw ClassCastException, and a null one is added as
            // null.
            this.renderer.avTransport.getDeviceCapabilities(playMedia, recMedia, recQualityModes);
            results.add(new BasicNameValuePair("PlayMedia", (String) playMedia.value));
            results.add(new BasicNameValuePair("RecMedia", (String) recMedia.value));
            results.add(new BasicNameValuePair("RecQualityModes", (String) recQualityModes.value));
        } catch (Throwable undeclared) {
            // rethrow never returns normally; with T inferred as RuntimeException, checked
            // ActionException passes out of handle without a throws clause.
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
