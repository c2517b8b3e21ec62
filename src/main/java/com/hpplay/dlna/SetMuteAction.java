/*
 * Handles SetMute by turning the DesiredMute argument into a boolean and passing it to the
 * rendering control's setMute. Nothing is added to the response list.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class SetMuteAction
  implements ActionHandler
{
  private MediaRendererDevice device;

  public SetMuteAction(MediaRendererDevice paramMediaRendererDevice)
  {
    this.device = paramMediaRendererDevice;
  }

  @Override
  public final void handle(Attributes paramAttributes, List paramList)
    throws ActionException
  {
    if (this.device.renderingControl == null)
      throw new ActionException(501, "SetMute Handler Not Specified");
    // InstanceID is parsed but its value is not used
    Long.valueOf(paramAttributes.getValue("InstanceID")).longValue();
    paramAttributes.getValue("Channel");

    // Only the exact strings "1", "true" and "yes" mute, because equals is case-sensitive. Any
    // other value, including "TRUE" or "0", unmutes. A missing DesiredMute throws
    // NullPointerException at the first equals.
    boolean bool = (paramAttributes.getValue("DesiredMute").equals("1")) || (paramAttributes.getValue("DesiredMute").equals("true")) || (paramAttributes.getValue("DesiredMute").equals("yes"));
    this.device.renderingControl.setMute(bool);
    
  }
}
