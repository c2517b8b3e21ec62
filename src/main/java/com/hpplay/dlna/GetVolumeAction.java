/*
 * Answers GetVolume by confirming that a rendering control exists, asking it for the volume as a
 * char in a holder, and reporting that value under CurrentVolume as a decimal string.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import org.apache.http.message.BasicNameValuePair;

import app.net.Argument2;
import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class GetVolumeAction
  implements ActionHandler
{
  private MediaRendererDevice device;

  public GetVolumeAction(MediaRendererDevice paramMediaRendererDevice)
  {
    this.device = paramMediaRendererDevice;
  }

  @Override
  public final void handle(Attributes paramAttributes, List paramList)
    throws ActionException
  {
    if (this.device.renderingControl == null)
      throw new ActionException(501, "GetVolume Handler Not Specified");
    // InstanceID is parsed but its value is not used
    Long.valueOf(paramAttributes.getValue("InstanceID")).longValue();
    paramAttributes.getValue("Channel");
    Argument2<Character> localArgument = new Argument2<Character>();
    this.device.renderingControl.getVolume(localArgument);
    // The char is widened to int before String.valueOf, so a volume of 46 is sent as "46" and not
    // as the character with that code.
    paramList.add(new BasicNameValuePair("CurrentVolume", String.valueOf((int)((Character)localArgument.value).charValue())));
  }
}
