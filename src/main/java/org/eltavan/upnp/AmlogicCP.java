/*
 * A UPnP control point for an Android media app. It discovers root devices and keeps name lists of
 * media servers and renderers. It browses server content, drives a chosen renderer through
 * AVTransport and RenderingControl actions, and creates objects on servers. Discovery callbacks
 * from the library go through addRootDevice and removeRootDevice, which update the lists,
 * subscribe to renderer services and send Android broadcasts. Renderer events come back through
 * eventNotifyReceived, which turns transport state and volume changes into broadcasts and records
 * the connection ID that later actions send as InstanceID. The renderer chosen by sendMediaURI
 * becomes mediaRenderer and decides which events are parsed, and sendCreateObj must succeed before
 * sendCreateObjectContent reads its stored response.
 */
package org.eltavan.upnp;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Xml;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ActionList;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.IconList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.ServiceStateTable;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.control.ControlResponse;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.media.server.object.DIDLLiteNode;
import org.cybergarage.upnp.media.server.object.item.dc.DcItemNode;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;
import org.cybergarage.xml.XML;
import org.xmlpull.v1.XmlPullParser;

/**
 * start() registers this object as the search-response, event and device-change listener, so all
 * three callback kinds below run on this one instance and share its fields.
 */
public class AmlogicCP extends ControlPoint
    implements SearchResponseListener, EventListener, DeviceChangeListener {
  private static final String TAG = "AmCP";

  /**
   * Broadcast actions for a server or renderer being added or removed; the intent carries the
   * device's friendly name in the EXTRA_DEV_NAME extra.
   */
  public static final String UPNP_DMS_ADDED_ACTION   = "com.eltavan.UPNP_DMS_ADDED_ACTION";
  public static final String UPNP_DMS_REMOVED_ACTION = "com.eltavan.UPNP_DMS_REMOVED_ACTION";
  public static final String UPNP_DMR_ADDED_ACTION   = "com.eltavan.UPNP_DMR_ADDED_ACTION";
  public static final String UPNP_DMR_REMOVED_ACTION = "com.eltavan.UPNP_DMR_REMOVED_ACTION";

  /**
   * eventNotifyReceived sends these when the current renderer reports a transport state or volume
   * change; SETVOLUME also carries the new level in the "volume" extra.
   */
  public static final String UPNP_REMOTE_DMR_PAUSED  = "com.eltavan.UPNP_REMOTE_DMR_PAUSED";
  public static final String UPNP_REMOTE_DMR_PLAYING = "com.eltavan.UPNP_REMOTE_DMR_PLAYING";
  public static final String UPNP_REMOTE_DMR_STOPPED = "com.eltavan.UPNP_REMOTE_DMR_STOPPED";
  public static final String UPNP_REMOTE_DMR_SETVOLUME = "com.eltavan.UPNP_REMOTE_DMR_SETVOLUME";
  public static final String UPNP_PAUSE_ACTION       = "com.eltavan.UPNP_PAUSE_ACTION";
  public static final String UPNP_PLAY_ACTION        = "com.eltavan.UPNP_PLAY_ACTION";
  public static final String UPNP_STOP_ACTION        = "com.eltavan.UPNP_STOP_ACTION";
  public static final String UPNP_SETVOLUME_ACTION   = "com.eltavan.UPNP_SETVOLUME_ACTION";
  public static final String UPNP_SETMUTE_ACTION     = "com.eltavan.UPNP_SETMUTE_ACTION";

  public static final String PLAY_POSTION_REFRESH    = "com.eltavan.mediacenter.PLAY_POSTION_REFRESH";


  public static final String EXTRA_DEV_NAME   = "dev_name";
  public static final String EXTRA_MEDIA_URI  = "media_uri";
  public static final String EXTRA_MEDIA_TYPE = "media_type";
  public static final String EXTRA_FILE_NAME =  "file_name";
  public static final String UPNP_SERVERLIST_CHANGE  = "upnp.serverlist.update";

  /**
   * Service type strings passed to Device.getService, both when subscribing to a renderer's events
   * and when matching the SID of an incoming event.
   */
  public static final String      SERVICE_ID_CM         = "urn:schemas-upnp-org:service:ConnectionManager:1";
  public static final String      SERVICE_ID_AVT        = "urn:schemas-upnp-org:service:AVTransport:1";
  public static final String      SERVICE_ID_RC         = "urn:schemas-upnp-org:service:RenderingControl:1";

  //Media class
  public static final String UPNP_CLASS_IMAGE = "object.item.imageItem";
  /**
   * sendCreateObj writes one of these upnp:class values into the new item, chosen from the file's
   * media type.
   */
  public static final String UPNP_CLASS_AUDIO = "object.item.audioItem";
  public static final String UPNP_CLASS_VIDEO = "object.item.videoItem";
  /**
   * Used both as the CreateObject ContainerID argument and as the new item's parent ID.
   */
  public static final String CONTAINER_ID = "DLNA.ORG_AnyContainer";

  /**
   * Used only to send the broadcasts.
   */
  Context mContext;

  /**
   * SIDs from the last renderer subscribed in addRootDevice. Each is overwritten when another
   * renderer is added and is null if that subscription failed. Only subscribeId_CM is compared
   * against incoming events.
   */
  private String subscribeId_CM = null;
  private String subscribeId_AVT = null;
  private String subscribeId_RC = null;
  /**
   * Connection ID taken from the renderer's CurrentConnectionIDs event. Every AVTransport and
   * RenderingControl action sends it as InstanceID; until such an event arrives it is "0".
   */
  private      String instanceId            = "0";
  /**
   * Last RelTime and TrackDuration read by GetPositionInfo. They are reset to "00:00:00" when a
   * new URI is sent, and the getters substitute "00:00:00" for null.
   */
  private String mCurPlayPosition = null;
  private String mTrackDuration = null;

  /**
   * Renderer selected by the last sendMediaURI. eventNotifyReceived parses only events whose SID
   * matches this device's AVTransport or RenderingControl subscription.
   */
  public Device             mediaRenderer = null;
  /**
   * Response of the last successful CreateObject, read later by sendCreateObjectContent.
   */
  private ControlResponse mCntlRes;
  /**
   * UDNs of every root device seen, used to drop repeated announcements. The server and renderer
   * lists hold friendly names instead.
   */
  private ArrayList<String> rootDeviceNameList = new ArrayList<String>();
  private ArrayList<String> mediaServerNameList = new ArrayList<String>();
  private ArrayList<String> mediaRendererNameList = new ArrayList<String>();

  public AmlogicCP(Context context) {
    super();

    mContext = context;

    //note: here not use UPnP.SSDP_PORT
    int ssdp_port = 8008;
    // The SSDP port comes from the JVM system property when it holds an integer, else 8008. An
    // unparsable value silently keeps the default.
    String ssdp_port_str = System.getProperty("net.upnp.ssdp.port");
    if ((ssdp_port_str != null) && (ssdp_port_str.length() != 0)) {
      try {
        ssdp_port = Integer.parseInt(ssdp_port_str);
      }
      catch (NumberFormatException e) {
      }
    }
    setSSDPPort(ssdp_port);
    // The property is then advanced by one, so a second control point created in the same process
    // binds the next port. The first instance uses 8008 and stores "8009", and the next uses 8009
    // and stores "8010".
    ssdp_port++;
    System.setProperty("net.upnp.ssdp.port", String.valueOf(ssdp_port));

    //note: here not use UPnP.HTTP_PORT
    int http_port = 8058;
    // The HTTP port follows the same scheme with a default of 8058, so it also moves up by one per
    // instance.
    String http_port_str = System.getProperty("net.upnp.http.port");
    if ((http_port_str != null) && (http_port_str.length() != 0)) {
      try {
        http_port = Integer.parseInt(http_port_str);
      }
      catch (NumberFormatException e) {
      }
    }
    setHTTPPort(http_port);
    http_port++;
    System.setProperty("net.upnp.http.port", String.valueOf(http_port));
  }

  /**
   * Clears the name lists before registering listeners, so the lists are rebuilt only from this
   * start's callbacks. The search target limits discovery to root devices. Returns true whatever
   * the library's start does.
   */
  public boolean start() {
    Debug.d(TAG,"start()" );
    rootDeviceNameList.clear();
    mediaServerNameList.clear();
    mediaRendererNameList.clear();

    addSearchResponseListener(this);
    addEventListener(this);
    addDeviceChangeListener(this);
    super.start("upnp:rootdevice");
    return true;
  }

  /**
   * Clears the name lists and the library's device list together, so fresh search responses are
   * not dropped as already-seen UDNs by addRootDevice.
   */
  public void search() {
    rootDeviceNameList.clear();
    mediaServerNameList.clear();
    mediaRendererNameList.clear();
    clearDeviceList();
    super.search("upnp:rootdevice");
  }

  /**
   * Reads the persistent Android property as an integer, giving 0 when it is empty or not a
   * number.
   */
  public static int get_test_flag() {
    String p_val = SystemProperties.get("persist.net.upnp.test.flag");
    int flag = 0;
    if (p_val.length() != 0) {
      try {
        flag = Integer.parseInt(p_val);
      }
      catch (NumberFormatException e) {
      }
    }
    return flag;
  }

  /**
   * Logs the description file path of each device held by cp.
   */
  public void printDevice(ControlPoint cp) {
    DeviceList childDevList = cp.getDeviceList();
    int nChildDevs = childDevList.size();
    Debug.d(TAG,"printDevice nChildDevs = " + nChildDevs);

    for (int i = 0; i < nChildDevs; i++) {
      Device childDev = childDevList.getDevice(i);

      String path = childDev.getDescriptionFilePath();
      Debug.d(TAG,"printDevice path = " + path);
    }
  }

  /**
   * Logs each service's type and ID. Action and state variable names are logged only when the
   * matching flag is set; the loops still run when nothing is printed.
   */
  public void printDeviceService(Device dev, boolean show_action, boolean show_sv) {
    ServiceList serviceList = dev.getServiceList();
    int serviceCnt = serviceList.size();
    for (int n = 0; n < serviceCnt; n++) {
      Service service = serviceList.getService(n);
      Debug.d(TAG,"\nSeviceType[" +n +"]"  + service.getServiceType() );
      Debug.d(TAG,"SeviceId  [" +n +"]"  + service.getServiceID() );

      ActionList actionList = service.getActionList();
      int actionCnt = actionList.size();
      for (int i = 0; i < actionCnt; i++) {
        Action action = actionList.getAction(i);
        if (show_action) {
          Debug.d(TAG,"action["+i+"]"+ action.getName());
        }
      }

      ServiceStateTable stateTable = service.getServiceStateTable();
      int varCnt =stateTable.size();
      for (int i = 0; i <varCnt; i++) {
        StateVariable stateVar = stateTable.getStateVariable(i);
        if (show_sv) {
          Debug.d(TAG,"stateVar["+i+"]"+ stateVar.getName());
        }
      }
    }
  }

  /**
   * Output arguments are logged only when the Android property equals "yes"; any other value logs
   * a hint on how to turn printing on. Callers invoke this only after postControlAction has
   * succeeded.
   */
  public void printActionResponseArgs(Action action) {
    String flag = SystemProperties.get("net.upnp.print_act_resp.flag");
    if (flag == null) {
      flag = "no";
    }
    if (!flag.equals("yes")) {
      Debug.d(TAG,"set net.upnp.print_act_resp.flag as yes to print Action Response");
    }
    else {
      ArgumentList outArgList = action.getOutputArgumentList();
      int nOutArgs = outArgList.size();
      for (int n = 0; n < nOutArgs; n++) {
        Argument outArg = outArgList.getArgument(n);
        String name = outArg.getName();
        String value = outArg.getValue();
        Debug.d(TAG,"outArg[" + n + "]"+ name + "=" + value);
      }
    }
  }

  /**
   * Logs two levels of the DIDL-Lite result: each child of the root and that child's own children.
   * Deeper levels are not shown, and a parse error is only logged.
   */
  public void printBrowseResult(String didl_str) {
    if (didl_str == null) {
      Debug.d(TAG,"printBrowseResult() string is null");
    }
    else {
      try {
        Parser parser = UPnP.getXMLParser();
        Node rootNode = parser.parse(didl_str);
        if(rootNode != null) {
          int nArgs = rootNode.getNNodes();
          for (int n = 0; n < nArgs; n++) {
            Node node = rootNode.getNode(n);
            String name = node.getName();
            String value =  node.getValue();
            Debug.d(TAG,name +" " + value);

            int n_nodes = node.getNNodes();
            for (int m = 0; m < n_nodes; m++) {
              Node _node = node.getNode(m);
              String _name = _node.getName();
              String _value =  _node.getValue();
              Debug.d(TAG,"   " + _name + " " + _value );
            }
          }
        }
      }
      catch (ParserException e) {
        Debug.d(TAG,"ParserException");
      }
    }
  }

  /**
   * Turns each top-level child of the DIDL-Lite root into one map, appends it to list and returns
   * that same list. Returns null when the string is null or parses to no root. On a parse error
   * the list is returned as filled so far. resid_type and resid_select are copied unchanged into
   * every map.
   */
  public List<Map<String, Object>> getBrowseResult(String didl_str,
      List<Map<String, Object>> list, int resid_type, int resid_select) {
    if (didl_str == null) {
      Debug.d(TAG,"getBrowseResult() string is null");
      list = null;
    }
    else {
      try {
        Parser parser = UPnP.getXMLParser();
        Node rootNode = parser.parse(didl_str);
        if(rootNode != null) {
          String item_id = null;
          int nArgs = rootNode.getNNodes();
          for (int n = 0; n < nArgs; n++) {
	    Node node = rootNode.getNode(n);
            String name = node.getName();
            String value =  node.getValue();
            // item_id comes from the element's id attribute and is stored for every child.
            // Elements other than container or item get no item_type keys.
            item_id = node.getAttributeValue("id");

            Map<String, Object> map = new HashMap<String, Object>();
	    if (name != null && (name.equals("container") || name.equals("item" )) ) {
              map.put("item_type"       , resid_type);
              map.put("item_type_desc"  , name);
            }
            map.put("item_id" , item_id);
            map.put("item_sel", resid_select);
            int n_nodes = node.getNNodes();
            for (int m = 0; m < n_nodes; m++) {
              Node _node = node.getNode(m);
              String _name = _node.getName();
              String _value =  _node.getValue();

              if (_name != null && _name.equals("dc:title") ) {
                map.put("item_name"       , _value);
              }
              if (_name != null && _name.equals("upnp:class") ) {
                map.put("item_upnp_class"       , _value);
              } else if (_name != null && _name.equals("res") ) {
                if (_value != null && -1 == _value.indexOf("127.0.0.")) {

                  if (name != null && name.equals("item")
                      && map.get("item_uri") == null) {
                    map.put("item_uri", _value);
                  } else if (name != null && name.equals("item")
                      && map.get("preview_uri") == null) {
                    map.put("preview_uri", _value);
                  }
                }
              }
            }
            // The map is added even when no title or URI was found, so callers must allow for
            // missing keys.
            list.add(map);
          }
        }
        else {
          list = null;
        }
      }
      catch (ParserException e) {
        Debug.d(TAG,"ParserException");
      }
    }
    return list;
  }

  //******************************************************
  // Action ContentDirectory
  //******************************************************
  public String actionBrowse(String server, String obj_id, String flag) {
    // Posts ContentDirectory Browse to the device found by server and returns its Result argument,
    // the DIDL-Lite string that getBrowseResult parses. StartingIndex 0 with RequestedCount 0 asks
    // for all entries from the start, with every property and no sort. Returns null when the
    // device or the action is missing.
    String result = null;

    Device dev = getDevice(server);
    if (dev == null) {
      Debug.d(TAG,"actionBrowse:  dev is null.");
      return null;
    }

    Action action = dev.getAction("Browse");
    if (action == null) {
      Debug.d(TAG,"actionBrowse:  action is null.");
      return null;
    }

    action.setArgumentValue("ObjectID",       obj_id );
    action.setArgumentValue("BrowseFlag",     flag);
    action.setArgumentValue("Filter",         "*");
    action.setArgumentValue("StartingIndex",  "0");
    action.setArgumentValue("RequestedCount", "0");
    action.setArgumentValue("SortCriteria",   "");

    Debug.d(TAG,"actionBrowse:  postControlAction.");
    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      Debug.d(TAG,"actionBrowse:  printActionResponseArgsl.");
      printActionResponseArgs(action);
    }else {
      Debug.d(TAG,"actionBrowse failed");
    }
    // Result is read even when the post failed, so the caller gets whatever value the argument
    // holds at that point.
    result = action.getArgumentValue("Result");
    return result;
  }

  //******************************************************
  // Action ConnectionManager
  //******************************************************
  public String actionGetProtocolInfo(Device dev) {
    // The ConnectionManager queries share one pattern: look up the action, post it, log the
    // outputs on success, and return the Result argument. A missing action yields null.
    String result = null;

    Action action = dev.getAction("GetProtocolInfo");
    if (action == null) {
      return null;
    }

    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  public String actionGetCurrentConnectionIDs(Device dev) {
    String result = null;

    Action action = dev.getAction("GetCurrentConnectionIDs");
    if (action == null) {
      return null;
    }

    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  public String actionGetCurrentConnectionInfo(Device dev, String connID) {
    String result = null;

    Action action = dev.getAction("GetCurrentConnectionInfo");
    if (action == null) {
      return null;
    }

    // connID is sent unchanged; sendMediaURI passes "0".
    action.setArgumentValue("ConnectionID", connID);

    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  //******************************************************
  // Action AVTransport
  //******************************************************
  public String actionGetPositionInfo(Device dev, String instanceID) {
    // Besides returning Result, this caches RelTime and TrackDuration for getCurPlayPosition and
    // getMediaDuration. The InstanceID sent is the instanceId field.
    String result = null;

    Action action = dev.getAction("GetPositionInfo");
    if (action == null) {
      return null;
    }

    action.setArgumentValue("InstanceID", instanceId);

    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
      // These outputs are read only after a successful post. Both must be present in the action
      // description, because their values are dereferenced directly.
      ArgumentList argList = action.getOutputArgumentList();
      Argument arg = argList.getArgument("RelTime");
      mCurPlayPosition = arg.getValue();
      arg = argList.getArgument("TrackDuration");
      mTrackDuration = arg.getValue();
      Debug.d(TAG, "****actionGetPositionInfo: " + mCurPlayPosition + "/" + mTrackDuration);
    }

    result = action.getArgumentValue("Result");
    if (result != null && result != "")
      Debug.d(TAG, "&&&&&&&&&&&error : " + result);
    return result;
  }

  /**
   * As in the other AVTransport queries, InstanceID comes from the instanceId field learned from
   * CurrentConnectionIDs events.
   */
  public String actionGetMediaInfo(Device dev, String instanceID) {
    String result = null;

    Action action = dev.getAction("GetMediaInfo");
    if (action == null) {
      return null;
    }

    action.setArgumentValue("InstanceID", instanceId);

    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  public String actionGetTransportInfo(Device dev, String instanceID) {
    String result = null;

    Action action = dev.getAction("GetTransportInfo");
    if (action == null) {
      return null;
    }

    action.setArgumentValue("InstanceID", instanceId);

    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  public String actionGetTransportSettings(Device dev, String instanceID) {
    String result = null;

    Action action = dev.getAction("GetTransportSettings");
    if (action == null) {
      return null;
    }

    action.setArgumentValue("InstanceID", instanceId);

    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  /**
   * Only CurrentURI is set; CurrentURIMetaData is left at whatever the action already holds.
   */
  public String actionSetAVTransportURI(Device dev, String instanceID, String uri) {
    String result = null;
    Debug.d(TAG, "++++++actionSetAVTransportURI++++++");
    Action action = dev.getAction("SetAVTransportURI");
    if (action == null) {
      Debug.d(TAG, "device does not support SetAVTransportURI");
      return null;
    }

    action.setArgumentValue("InstanceID", instanceId);
    action.setArgumentValue("CurrentURI", uri);
    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  /**
   * speed is sent as given; sendMediaURI passes "1" for normal speed.
   */
  public String actionPlay(Device dev, String instanceID, String speed) {
    String result = null;
    Debug.d(TAG,"++++++actionPlay++++++");

    Action action = dev.getAction("Play");
    if (action == null) {
      return null;
    }

    action.setArgumentValue("InstanceID", instanceId);
    action.setArgumentValue("Speed", speed);
    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  public String actionStop(Device dev, String instanceID) {
    String result = null;
    Debug.d(TAG,"++++++actionStop++++++");

    Action action = dev.getAction("Stop");
    if (action == null) {
      return null;
    }

    action.setArgumentValue("InstanceID", instanceId);
    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  public String actionPause(Device dev, String instanceID) {
    String result = null;

    Action action = dev.getAction("Pause");
    if (action == null) {
      return null;
    }

    action.setArgumentValue("InstanceID", instanceId);

    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  /**
   * Seeks by relative time. relTime goes unchanged into Target, for example "00:01:30".
   */
  public String actionSeek(Device dev, String instanceID, String relTime) {
    String result = null;

    Action action = dev.getAction("Seek");
    if (action == null) {
      return null;
    }

    action.setArgumentValue("InstanceID", instanceId);
    action.setArgumentValue("Unit", "REL_TIME");
    action.setArgumentValue("Target", relTime);

    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  //******************************************************
  // Action RenderingControl
  //******************************************************
  public String actionGetVolume(Device dev, String instanceID, String channel) {
    // The channel string is passed through from the caller, unlike SetVolume, which always uses
    // Master.
    String result = null;

    Action action = dev.getAction("GetVolume");
    if (action == null) {
      return null;
    }

    action.setArgumentValue("InstanceID", instanceId);
    action.setArgumentValue("Channel", channel);
    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  public String actionGetMute(Device dev, String instanceID, String channel) {
    String result = null;

    Action action = dev.getAction("GetMute");
    if (action == null) {
      return null;
    }

    action.setArgumentValue("InstanceID", instanceId);
    action.setArgumentValue("Channel", channel);
    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    return result;
  }

  /**
   * Unlike the other actions, this one tolerates a null device and returns null. It always targets
   * the Master channel.
   */
  public String actionSetVolume(Device dev, String instanceID, int dstVolume) {
    String result = null;

    if(dev == null) {
      Debug.d(TAG, "*********dev is null");
    }else {
    Action action = dev.getAction("SetVolume");
    if (action == null) {
      Debug.d(TAG, "*********action is null");
    }else {

    action.setArgumentValue("InstanceID", instanceId);
    action.setArgumentValue("Channel", "Master");
    action.setArgumentValue("DesiredVolume", dstVolume);
    boolean isSuccess = action.postControlAction();
    if(isSuccess == true) {
      printActionResponseArgs(action);
    }

    result = action.getArgumentValue("Result");
    }}
    return result;
  }

  /**
   * Only version 1 device types count, so a device of another version is treated as neither server
   * nor renderer.
   */
  private boolean isMediaServer(Device dev) {
    String devType = dev.getDeviceType();
    return devType.equals("urn:schemas-upnp-org:device:MediaServer:1");
  }

  private boolean isMediaRenderer(Device dev) {
    String devType = dev.getDeviceType();
    return devType.equals("urn:schemas-upnp-org:device:MediaRenderer:1");
  }

  /**
   * Subscribes to the named service and returns the SID the library stores on success. Returns
   * null when the device lacks the service or the subscription fails.
   */
  private String subscribeEvents(Device dev, String serviceID) {
    Service service = dev.getService(serviceID);
    String sid = null;

    if (service == null) {
      Debug.d(TAG, "failed to Subscribe " + serviceID + ": NO SERVICE");
      return null;
    }

    boolean subRet = subscribe(service);
    if (subRet) {
      sid = service.getSID();
      Debug.d(TAG, "Subscribe " + serviceID + " OK");
      Debug.d(TAG, "sid = " + sid);
      Debug.d(TAG, "timeout = " + service.getTimeout());
    }
    else {
      Debug.d(TAG, "failed to Subscribe " + serviceID);
    }

    return sid;
  }

  /**
   * Records the device's UDN once and adds a server's friendly name without duplicates. For a
   * renderer, it also subscribes to ConnectionManager, AVTransport and RenderingControl events.
   * Devices of other types are recorded by UDN only.
   */
  private void addRootDevice(Device dev) {
    String udn = dev.getUDN();

    if (isRootDevFound(udn)) {
      Debug.d(TAG, "rootDevice[" + udn + "] found before");
      return;
    }

    rootDeviceNameList.add(udn);
    Debug.d(TAG, "add dev type: " + dev.getDeviceType());

    if (isMediaServer(dev)) {
      if (!mediaServerNameList.contains(dev.getFriendlyName()))
        mediaServerNameList.add(dev.getFriendlyName());
    }
    else if (isMediaRenderer(dev)) {
	  // skip renderers running on this host
	  try {
	      // A renderer whose address equals one of the first 14 local host interface addresses
	      // runs on this host and is skipped. Its UDN stays recorded, so later announcements of it
	      // are ignored too. Any exception during this check lets the renderer be added.
	      String devIp = dev.getDevAddress();
	      Debug.d(TAG, "dev ip: " + devIp);
	      for(int i = 0; i < 14; i++) {
		  String hostIp = HostInterface.getHostAddress(i);
		  if(devIp.equals(hostIp))
		      return;
	      }
	  } catch (Exception e) {
	  }
      Debug.d(TAG, "add Renderer[" + udn + "] OK");
      // Renderer names are not checked for duplicates, unlike server names, but the UDN check
      // above already keeps one device from being added twice.
      mediaRendererNameList.add(dev.getFriendlyName());
      // These three SIDs replace those of any renderer added earlier.
      subscribeId_CM  = subscribeEvents(dev, SERVICE_ID_CM);
      subscribeId_AVT = subscribeEvents(dev, SERVICE_ID_AVT);
      subscribeId_RC  = subscribeEvents(dev, SERVICE_ID_RC);
    }
  }

  /**
   * Undoes addRootDevice's list bookkeeping; subscriptions and stored SIDs are left as they are.
   */
  private void removeRootDevice(Device dev) {
    String udn = dev.getUDN();

    if (!isRootDevFound(udn)) {
      Debug.d(TAG, "remove rootDevice[" + udn + "] not found before???");
      return;
    }

    rootDeviceNameList.remove(udn);
    Debug.d(TAG, "remove rootDevice[" + udn + "]");
    if (isMediaServer(dev)) {
      mediaServerNameList.remove(dev.getFriendlyName());
    }
    else if (isMediaRenderer(dev)) {
      // ArrayList.remove(Object) drops only the first entry with this friendly name, so two
      // renderers sharing a name leave one entry behind.
      mediaRendererNameList.remove(dev.getFriendlyName());
    }
  }

  //listener of DeviceSearchResponseReceived
  public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
    // Only root-device responses trigger a sync. Each one offers every device in the library's
    // list to addRootDevice, which ignores UDNs already recorded, so repeated responses add
    // nothing twice.
    String usn      = ssdpPacket.getUSN();
    String target   = ssdpPacket.getST();
    String location = ssdpPacket.getLocation();

    Debug.d(TAG, ">>>>>>deviceSearchResponseReceived");
    Debug.d(TAG, "target: " + target);
    Debug.d(TAG, "location: " + location);

    Debug.d(TAG, "sync rootDevList from ControlPoint to AmlogicCP");
    if (target != null && target.equals("upnp:rootdevice")) {
      DeviceList rootDevList  = getDeviceList();
      int        nRootDevs = rootDevList.size();

      for (int n = 0; n < nRootDevs; n++) {
        Device dev = rootDevList.getDevice(n);
        addRootDevice(dev);
      }
    }
    Debug.d(TAG, "<<<<<<deviceSearchResponseReceived");
  }

  public void eventNotifyReceived(String uuid, long seq, String varName, String value) {
    // uuid is the subscription ID of the notifying service. Events from the current renderer's
    // AVTransport or RenderingControl carry an XML value, which is parsed into a state that picks
    // one broadcast. ConnectionManager events update instanceId, and events from other devices
    // only reach that last step.
    Debug.d(TAG, ">>>>>>eventNotifyReceived");
    Debug.d(TAG, "uuid = " + uuid);
    Debug.d(TAG, "seq  = " + seq);
    Debug.d(TAG, "varName  = " + varName);
    Debug.d(TAG, "value    = " + value);
    Debug.d(TAG, "==================");
    if (mediaRenderer != null)
      Debug.d(TAG, "sid = " + mediaRenderer.getService(SERVICE_ID_AVT).getSID());
    else
      Debug.d(TAG, "mediaRenderer is null");
    Debug.d(TAG, "########################");

    String stat = null;
    int curVolume = 0;
    // Only events from mediaRenderer are parsed, so no state broadcast is sent before sendMediaURI
    // has chosen a renderer.
    if (mediaRenderer != null && uuid != null && uuid.equals(mediaRenderer.getService(SERVICE_ID_AVT).getSID())) {
      XmlPullParser parser = Xml.newPullParser();
      int event = 0;
      try {
        parser.setInput(new StringReader(value));
        event = parser.getEventType();
      } catch (Exception e) {
        Debug.d(TAG, "Exception msg: " + e.getMessage());
        // without input next() would throw for ever
        event = XmlPullParser.END_DOCUMENT;
      }
      while (event != XmlPullParser.END_DOCUMENT) {
        switch (event) {
          case XmlPullParser.START_TAG:
            Debug.d(TAG, "tagName = " + parser.getName());
            // The state is the TransportState element's first attribute, so it relies on that
            // attribute being the value: <TransportState val="PLAYING"/> gives "PLAYING".
            if ("TransportState".equals(parser.getName())) {
              stat = parser.getAttributeValue(0);
            }
        }
        try {
          event = parser.next();
        } catch (Exception e) {
        }
      }
    } else if (mediaRenderer != null && uuid != null && uuid.equals(mediaRenderer.getService(SERVICE_ID_RC).getSID())) {
      XmlPullParser parser = Xml.newPullParser();
      int event = 0;
      try {
        parser.setInput(new StringReader(value));
        event = parser.getEventType();
      } catch (Exception e) {
        event = XmlPullParser.END_DOCUMENT;
      }
      while (event != XmlPullParser.END_DOCUMENT) {
        switch (event) {
          case XmlPullParser.START_TAG:
            Debug.d(TAG, "tagName = " + parser.getName());
            if ("Volume".equals(parser.getName())) {
              int count = parser.getAttributeCount();
              Debug.d(TAG, "count = " + count);
              for (int i = 0; i < count; i++) {
                // Any Volume element with attributes marks the event as a volume change. val must
                // be a decimal integer; val="35" broadcasts volume 35.
                stat = "SetVolume";
                if ("val".equals(parser.getAttributeName(i))) {
                  curVolume = Integer.parseInt(parser.getAttributeValue(i));
                } else if ("channel".equals(parser.getAttributeName(i))) {
                  // the channel is read but not used
                  parser.getAttributeValue(i);
                }
              }
            }
        }
        try {
          event = parser.next();
        } catch (Exception e) {
        }
      }
    }
    Debug.d(TAG, "DMR stat = " + stat);
    // Any state other than these four, such as TRANSITIONING, sends nothing.
    if ("PLAYING".equals(stat)) {
      Debug.d(TAG, ">>>>>mediaRenderer Playing");
      Intent intent = new Intent();
      intent.setAction(AmlogicCP.UPNP_REMOTE_DMR_PLAYING);
      mContext.sendBroadcast(intent);
    }else if ("PAUSED_PLAYBACK".equals(stat)) {
      Debug.d(TAG, ">>>>>mediaRenderer Paused");
      Intent intent = new Intent();
      intent.setAction(AmlogicCP.UPNP_REMOTE_DMR_PAUSED);
      mContext.sendBroadcast(intent);
    }else if ("STOPPED".equals(stat)) {
      Debug.d(TAG, ">>>>>mediaRenderer stoped");
      Intent intent = new Intent();
      intent.setAction(AmlogicCP.UPNP_REMOTE_DMR_STOPPED);
      mContext.sendBroadcast(intent);
    } else if ("SetVolume".equals(stat)) {
      Debug.d(TAG, ">>>>>mediaRenderer stoped");
      Intent intent = new Intent();
      intent.setAction(AmlogicCP.UPNP_REMOTE_DMR_SETVOLUME);
      intent.putExtra("volume", curVolume);
      mContext.sendBroadcast(intent);
    }

    // The SID is compared with that of the last subscribed renderer's ConnectionManager. The raw
    // value, for example "0", becomes the InstanceID of later actions.
    if (uuid != null && uuid.equals(subscribeId_CM)) {
      if (varName != null && varName.equals("CurrentConnectionIDs")) {
        if (value != null) {
          instanceId = value;
          Debug.d(TAG, "instanceId <== " + value);
        }
      }
    }
    Debug.d(TAG, "<<<<<<eventNotifyReceived");
  }

  /**
   * Records the device, then broadcasts DMS or DMR added with its friendly name. The server test
   * comes first, so a device gets at most one broadcast. The broadcast follows every added server
   * or renderer, including one that addRootDevice skipped as local or already recorded.
   */
  public void deviceAdded(Device dev) {
    Debug.d(TAG, ">>>>>>deviceAdded(" + dev.getFriendlyName() + ")" + "isMediaServr?" + isMediaServer(dev));

    addRootDevice(dev);

    //send intent with action UPNP_DMR_ADDED_ACTION/UPNP_DMS_ADDED_ACTION
    if (isMediaServer(dev) || isMediaRenderer(dev)) {
      String action_str = isMediaServer(dev)?UPNP_DMS_ADDED_ACTION:UPNP_DMR_ADDED_ACTION;

      Intent intent = new Intent(action_str);
      intent.putExtra(EXTRA_DEV_NAME, dev.getFriendlyName());
      mContext.sendBroadcast(intent);
    }
    else {
      Debug.d(TAG, "!DMR and !DMS");
    }
    Debug.d(TAG, "<<<<<<deviceAdded");
  }

  /**
   * Mirrors deviceAdded: the lists are updated first, then the matching removed broadcast is sent.
   */
  public void deviceRemoved(Device dev) {
    Debug.d(TAG, ">>>>>>deviceRemoved(" + dev.getFriendlyName() + ")");

    removeRootDevice(dev);

    //send intent with action UPNP_DMR_REMOVED_ACTION/UPNP_DMS_REMOVED_ACTION
    if (isMediaServer(dev) || isMediaRenderer(dev)) {
      String action_str = isMediaServer(dev)?UPNP_DMS_REMOVED_ACTION:UPNP_DMR_REMOVED_ACTION;
      Intent intent = new Intent(action_str);
      intent.putExtra(EXTRA_DEV_NAME, dev.getFriendlyName());
      mContext.sendBroadcast(intent);
    }
    else {
      Debug.d(TAG, "!DMR and !DMS");
    }
    Debug.d(TAG, "<<<<<<deviceRemoved");
  }

  // outer call
  public String getInstanceId() {
    // "0" until a CurrentConnectionIDs event has arrived.
    return instanceId;
  }

  /**
   * Returns the live field; changes made by the caller alter this control point's own bookkeeping.
   * The two name-list getters below behave the same way.
   */
  public ArrayList<String> getRootDevNameList() {
    return rootDeviceNameList;
  }

  /**
   * Linear scan by UDN; uuid must not be null.
   */
  public boolean isRootDevFound(String uuid) {
    for (int i = 0; i < rootDeviceNameList.size(); i++) {
      if (uuid.equals(rootDeviceNameList.get(i))) {
        return true;
      }
    }
    return false;
  }

  public ArrayList<String> getMediaServerNameList() {
    return mediaServerNameList;
  }

  public ArrayList<String> getMediaRendererNameList() {
    return mediaRendererNameList;
  }

  /**
   * With a null name and a non-empty device list, returns the first MediaRenderer:1 device.
   * Otherwise, including when no renderer is found, the name goes to getDevice.
   */
  private Device getMediaRendererByName(String devName) {
    int devCount = this.getDeviceList().size();
    Device dev;
    // without a name, take the first renderer found
    if((devCount!=0)&(devName == null)) {
        for(int i=0;i<devCount;i++) {
	    dev = (Device) this.getDeviceList().get(i);
	    Debug.d(TAG,"dev type : "+dev.getDeviceType());
	    if(dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaRenderer:1")) {
	        return (Device) this.getDeviceList().get(i);
	    }
	}
    }
    return getDevice(devName);
  }

  /**
   * Returns the first MediaServer:1 device; a null name accepts any server and a non-null name
   * needs dev.isDevice to match. Returns null when none qualifies. Because && binds tighter than
   * ||, the test reads (null name and server) or (matching name and server).
   */
  public Device getMediaServerByName(String devName) {
    Device dev;
    int devCount = this.getDeviceList().size();
    for(int i=0;i<devCount;i++) {
        dev = (Device) this.getDeviceList().get(i);
	Debug.d(TAG,"dev type= "+dev.getDeviceType());
	if(((devName==null) && dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaServer:1"))||dev.isDevice(devName) && dev.getDeviceType().equals("urn:schemas-upnp-org:device:MediaServer:1"))
	    return dev;
    }
    return null;
  }

  /**
   * Makes the chosen renderer current first, so its events are matched in eventNotifyReceived. It
   * then stops the renderer, loads the new URI, resets the cached position and duration, queries
   * connection info and starts playback at speed "1". Does nothing when no renderer is found.
   */
  public void sendMediaURI(String rendererName, String uri) {
    Device curRenderer = getMediaRendererByName(rendererName);
    if (curRenderer != null) {
      mediaRenderer = curRenderer;
      Debug.d(TAG, "Renderer: " + curRenderer.getFriendlyName());
      actionStop(mediaRenderer, instanceId);
      actionSetAVTransportURI(curRenderer, "0", uri);
      mCurPlayPosition = "00:00:00";
      mTrackDuration = "00:00:00";
      actionGetCurrentConnectionInfo(curRenderer, "0");
      actionPlay(curRenderer, instanceId, "1");
    }
  }

  /**
   * Dispatches by command name. Play uses value as the speed, so 1 sends "1". SetVolume uses it as
   * the Master volume. Any other command, or a renderer name that no device has, is ignored.
   */
  public void sendCommandToDmr(String dmrName, String instanceID, String cmd, int value) {
    Device dmr = getMediaRendererByName(dmrName);
    if (dmr == null)
      return;
    if ( cmd.equals("Play")) {
      actionPlay(dmr, instanceId, String.valueOf(value));
    }
    else if (cmd.equals("Pause")) {
      actionPause(dmr, instanceId);
    }
    else if (cmd.equals("Stop")) {
      actionStop(dmr, instanceId);
    }
    else if(cmd.equals("SetVolume")) {
      actionSetVolume(dmr, instanceId, value);
    }
  }

  /**
   * Only Seek is handled here, with value used as the relative-time target.
   */
  public void sendCommandToDmr(String dmrName, String instanceID, String cmd, String value) {
    Device dmr = getMediaRendererByName(dmrName);
    if (dmr == null)
      return;
    if (cmd.equals("Seek")) {
      actionSeek(dmr, instanceId, value);
    }
  }

  public String getMediaDuration() {
    // A duration not yet fetched is shown as zero.
    return (mTrackDuration == null) ? "00:00:00" : mTrackDuration;
  }

  public void clearMediaDuration() {
    mTrackDuration = "00:00:00";
  }

  public String getDeviceIcon(String devName) {
    if (devName == null)
      return null;

    Device dev = getDevice(devName);
    if (dev == null)
      return null;

    IconList iconList = dev.getIconList();
    if (iconList != null && iconList.size() > 0) {
      Icon icon = dev.getIcon(0);
      if (icon == null)
        return null;

      String hostURL = dev.getLocation();
      URL url;
      try {
          url = new URL(hostURL);
      } catch (Exception e) {
          Debug.d(TAG, "**********exception : " + e.getMessage());
          return null;
      }
      hostURL = "http://" + url.getAuthority();
      if (icon.getURL().startsWith("/")) {
        hostURL += icon.getURL();
      }
      else {
        hostURL += "/" + icon.getURL();
      }
      Debug.d(TAG, "**********hostURL : " + hostURL);
      return hostURL;
    }

    return null;
  }

  public String getCurPlayPosition() {
    // "NOT_IMPLEMENTED", which a renderer may report for RelTime, is also shown as zero.
    return (mCurPlayPosition == null || mCurPlayPosition.equals("NOT_IMPLEMENTED")) ? "00:00:00" : mCurPlayPosition;
  }

  public void clearCurPlayPosition() {
    mCurPlayPosition = "00:00:00";
  }

  /**
   * Polls the current renderer, refreshing the cached position and duration.
   */
  public String actionGetPositionInfo() {
    return actionGetPositionInfo(mediaRenderer, instanceId);
  }

  //******************************************************
  // Action CreateObject
  //******************************************************
  public boolean sendCreateObj(Device dev,String file,String type) {
    // Builds a one-item DIDL-Lite document and posts CreateObject. Returns true only when the post
    // succeeds, and then stores the response for sendCreateObjectContent. Returns false when the
    // device lacks the action, file is null, or its media type is not image, audio or video.
    boolean result = false;
    Debug.d(TAG,"++++++devServer:"+dev.getFriendlyName());
    Action action = dev.getAction("CreateObject");
    if(action != null) {

      DIDLLiteNode didNode = new DIDLLiteNode();
      DcItemNode item = new DcItemNode();

      action.setArgumentValue("ContainerID",CONTAINER_ID);

      item.setParentID(CONTAINER_ID);
      if(file !=null) {
        // The title is the file name without directories or extension, from getFileRealName.
        item.setDCTitle(this.getFileRealName(file));

        // The DLNA profile comes from the subtype of type. For "audio/mpeg" the slash is at index
        // 5, "mpeg" is upper-cased, and the resource becomes "*:*:audio/mpeg:DLNA.ORG_PN=MPEG".
        // Images always get JPEG_TN, and type must not be null here.
        String mediatype = DesUtils.CheckMediaType(file);
         int index = type.lastIndexOf("/");
         int totlen = type.length();
        if("image/*".equals(mediatype)) {
            item.setClass(UPNP_CLASS_IMAGE);
          type = type+":DLNA.ORG_PN=JPEG_TN";
        }
        else if("audio/*".equals(mediatype)) {
          item.setClass(UPNP_CLASS_AUDIO);
          type = type+":DLNA.ORG_PN="+type.substring(index+1,totlen).toUpperCase();
        }
        else if("video/*".equals(mediatype)) {
           item.setClass(UPNP_CLASS_VIDEO);
          type = type+":DLNA.ORG_PN="+type.substring(index+1,totlen).toUpperCase();
        }
        else {
           Debug.d(TAG,"mediaType unknow");
           return false;
        }
        type = "*:*:" +type;
        item.setResource(type);

        didNode.addContentNode(item);

        // The serialized DIDL-Lite goes into the Elements argument, and the action is logged
        // before posting.
        Argument arg = action.getArgument("Elements");
        arg.setValue(didNode.toXMLString());
        action.print();


        boolean isSuccess = action.postControlAction();
        if(isSuccess == true) {
          Debug.d(TAG,"action post ok");
          this.mCntlRes = action.getControlResponse();
          result = true;
        } else {
          Debug.d(TAG,"action post fail");
        }
      }
    }

    return result;
  }

  /**
   * Valid only after a successful sendCreateObj, since mCntlRes is null before that. Returns the
   * Result node of the CreateObject response; its text is escaped DIDL-Lite, which is logged
   * unescaped.
   */
  public Node  sendCreateObjectContent() {
    Node node = this.mCntlRes.getMethodResponseNode("CreateObject");
    Debug.d(TAG,"===CreateObjectResponse="+node.toString());
    Node resultnode = node.getNode("Result");
    Debug.d(TAG,"===CreateObjectResponse="+XML.unescapeXMLChars(resultnode.toString()));
    return resultnode;
  }

  /**
   * Strips directories and the last extension: "/sdcard/Music/song.mp3" gives "song", and a path
   * without a dot, such as "/sdcard/readme", keeps its whole last segment.
   */
  private String getFileRealName(String url) {
    int pos = url.lastIndexOf("/");
    int dot = url.lastIndexOf(".");
    Debug.d(TAG,"===getFileRealname="+url);
    String name;
    if(dot == -1) {
      name = url.substring(pos+1,url.length());
    } else {
      name = url.substring(pos+1,dot);
    }
    return name;

  }

  //******************************************************
  // Action ImportResource
  //******************************************************
  public void postImportContent(Device dev,String impCnt) {
    Action action = dev.getAction("ImportResource");
    action.print();
  }
}
