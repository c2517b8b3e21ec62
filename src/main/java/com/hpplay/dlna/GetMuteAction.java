/*
 * Answers GetMute by first checking that the device has a rendering control and failing with 501
 * if it has none. It then reads the mute flag through an Argument2 holder and appends it to the
 * response list as CurrentMute.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import org.apache.http.message.BasicNameValuePair;

import app.net.Argument2;
import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class GetMuteAction
  implements ActionHandler
{
  private MediaRendererDevice device;

  public GetMuteAction(MediaRendererDevice paramMediaRendererDevice)
  {
    this.device = paramMediaRendererDevice;
  }

  @Override
  public final void handle(Attributes paramAttributes, List paramList)
    throws ActionException
  {
    if (this.device.renderingControl == null)
      throw new ActionException(501, "GetMute Handler Not Specified");
    // InstanceID is parsed but its value is not used
    Long.valueOf(paramAttributes.getValue("InstanceID")).longValue();
    paramAttributes.getValue("Channel");
    Argument2<Boolean> localArgument = new Argument2<Boolean>();
    this.device.renderingControl.getMute(localArgument);
    // The Boolean is unboxed here, so getMute must always set the value. true is sent as "1" and
    // false as "0".
    paramList.add(new BasicNameValuePair("CurrentMute", ((Boolean)localArgument.value).booleanValue() ? "1" : "0"));
  }
}
