/*
 * Handles ListPresets by returning the rendering control's preset name, which getPresetName reads
 * from render.presetName, as CurrentPresetNameList. It fails with 501 when no rendering control is
 * present.
 */
package com.hpplay.dlna;

import java.util.List;
import java.util.jar.Attributes;

import org.apache.http.message.BasicNameValuePair;

import app.net.Argument2;
import app.upnp.ActionException;
import app.upnp.ActionHandler;

final class ListPresetsAction implements ActionHandler
{
  private MediaRendererDevice device;

  public ListPresetsAction(MediaRendererDevice paramMediaRendererDevice)
  {
    this.device = paramMediaRendererDevice;
  }

  @Override
  public final void handle(Attributes paramAttributes, List paramList)
    throws ActionException
  {
    if (this.device.renderingControl == null)
      throw new ActionException(501, "ListPresets Handler Not Specified");
    // InstanceID is parsed but its value is not used
    Long.valueOf(paramAttributes.getValue("InstanceID")).longValue();
    Argument2<String> localArgument = new Argument2<String>();
    this.device.renderingControl.getPresetName(localArgument);
    // The list holds a single name: the string last stored through setPresetName, or whatever
    // presetName held before that.
    paramList.add(new BasicNameValuePair("CurrentPresetNameList", (String)localArgument.value));
  }
}
