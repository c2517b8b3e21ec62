/*
 * Answers GetCurrentTransportActions: it requires avTransport, lets the controller fill an
 * Argument2, and adds the value to results under "Actions".
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import org.apache.http.message.BasicNameValuePair;

import app.net.Argument2;
import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class GetTransportActionsHandler implements ActionHandler {
    private MediaRendererDevice renderer;

    public GetTransportActionsHandler(MediaRendererDevice renderer) {
        this.renderer = renderer;
    }

    @Override // app.upnp.ActionHandler
    public final void handle(Attributes parameters, List results) {
        try {
            if (this.renderer.avTransport == null) {
                throw new ActionException(501, "GetCurrentTransportActions Handler Not Specified");
            }
            // The result is dropped; a missing or non-numeric InstanceID throws
            // NumberFormatException here, before the controller is called.
            Long.valueOf(parameters.getValue("InstanceID")).longValue();
            Argument2 actions = new Argument2();
            this.renderer.avTransport.getCurrentTransportActions(actions);
            results.add(new BasicNameValuePair("Actions", (String) actions.value));
        } catch (Throwable undeclared) {
            // T is inferred as RuntimeException here, so ActionException 501 or a parse error
            // leaves handle unchanged and undeclared.
            throw rethrow(undeclared);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
