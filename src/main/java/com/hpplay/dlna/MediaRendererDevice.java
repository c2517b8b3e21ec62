/*
 * Builds the UPnP description of a media renderer: one MediaRenderer:1 device carrying
 * AVTransport, ConnectionManager and RenderingControl services, each with its state variables and
 * actions. Every action gets a handler built with this object, so the handlers reach back through
 * the public avTransport, connectionManager and renderingControl fields when the action is called.
 * Those fields start null and must be assigned elsewhere. Within each service the variables are
 * added before the actions, because each action argument is bound to a variable that is looked up
 * by name. setLastChange later writes the AVTransport LastChange variable on the finished device.
 */
package com.hpplay.dlna;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import app.upnp.DeviceType;
import app.upnp.UpnpDevice;
import app.upnp.ServiceAction;
import app.upnp.UpnpService;
import app.upnp.ServiceRecord;
import app.upnp.StateVariable;

public final class MediaRendererDevice {
    /**
     * Null until assigned. GetTransportActionsHandler and GetDeviceCapabilitiesHandler read it on
     * every call and throw ActionException 501 while it is null.
     */
    public AvTransportController avTransport;
    /**
     * Null until assigned; the constructor never sets it, though every ConnectionManager handler
     * is given this device.
     */
    public DefaultValues connectionManager;
    /**
     * SetVolumeHandler reads it on every SetVolume call, and that action fails with
     * ActionException 501 while it is null.
     */
    public RenderControl renderingControl;

    /**
     * Private alias of device, set as the constructor's last step. setLastChange uses this alias,
     * so reassigning the public device field afterwards does not change which device setLastChange
     * edits.
     */
    private UpnpDevice upnpDevice;

    /**
     * Created first and filled in place by the three addService calls; it is the same object as
     * upnpDevice once the constructor returns.
     */
    public UpnpDevice device;

    /**
     * friendlyName and deviceUuid go to the UpnpDevice constructor. modelNumber, modelSerial
     * and modelUrl are stored as modelNumber, serialNumber and productUrl.
     */
    public MediaRendererDevice(String friendlyName, String modelNumber, String deviceUuid, String modelUrl, String modelSerial) {
        this.device = new UpnpDevice(friendlyName, deviceUuid, "urn:schemas-upnp-org:device:MediaRenderer:1");
        UpnpDevice upnpDevice = this.device;
        // One argument list is cleared and refilled before each addAction call below rather than
        // allocating a new list per action.
        List parameters = new ArrayList();
        upnpDevice.manufacturer = "EXAMPLE_AIRPLAY_SDK";
        upnpDevice.manufacturerUrl = "";
        upnpDevice.modelName = "DLNA Media Render";
        upnpDevice.modelNumber = modelNumber;
        upnpDevice.serialNumber = modelSerial;
        upnpDevice.modelDescription = "";
        upnpDevice.productUrl = modelUrl;
        // The first string is the versioned service type; the second is the exact text
        // setLastChange compares a service's type with.
        UpnpService service = new UpnpService("urn:schemas-upnp-org:service:AVTransport:1", "urn:schemas-upnp-org:service:AVTransport");
        // Every name later passed to getVariable for this service has to be added in this block
        // before the actions below look it up.
        service.addVariable(new StateVariable("PossibleRecordQualityModes", "string", false));
        service.addVariable(new StateVariable("NextAVTransportURI", "string", false));
        service.addVariable(new StateVariable("NextAVTransportURIMetaData", "string", false));
        service.addVariable(new StateVariable("CurrentMediaDuration", "string", false));
        // The leading and trailing spaces in " vendor-defined " are part of the string given to
        // setAllowedValues, here and for TransportPlaySpeed, PlaybackStorageMedium, RecordStorageMedium
        // and CurrentRecordQualityMode.
        StateVariable transportStatus = new StateVariable("TransportStatus", "string", false);
        transportStatus.setAllowedValues(new String[]{"OK", "ERROR_OCCURRED", " vendor-defined "});
        service.addVariable(transportStatus);
        service.addVariable(new StateVariable("RelativeCounterPosition", "i4", false));
        service.addVariable(new StateVariable("A_ARG_TYPE_InstanceID", "ui4", false));
        service.addVariable(new StateVariable("RelativeTimePosition", "string", false));
        // TransportState gets the seven states of the UPnP AVTransport template, from STOPPED
        // through NO_MEDIA_PRESENT.
        StateVariable transportState = new StateVariable("TransportState", "string", false);
        transportState.setAllowedValues(new String[]{"STOPPED", "PAUSED_PLAYBACK", "PAUSED_RECORDING", "PLAYING", "RECORDING", "TRANSITIONING", "NO_MEDIA_PRESENT"});
        service.addVariable(transportState);
        StateVariable playMode = new StateVariable("CurrentPlayMode", "string", false);
        playMode.setAllowedValues(new String[]{"NORMAL", "REPEAT_ALL", "INTRO"});
        // CurrentPlayMode is the only AVTransport variable given setDefaultValue; its value
        // "NORMAL" is also the first entry of its own list.
        playMode.setDefaultValue("NORMAL");
        service.addVariable(playMode);
        StateVariable playSpeed = new StateVariable("TransportPlaySpeed", "string", false);
        playSpeed.setAllowedValues(new String[]{"1", " vendor-defined "});
        service.addVariable(playSpeed);
        service.addVariable(new StateVariable("PossiblePlaybackStorageMedia", "string", false));
        service.addVariable(new StateVariable("AbsoluteTimePosition", "string", false));
        service.addVariable(new StateVariable("CurrentTrackURI", "string", false));
        service.addVariable(new StateVariable("CurrentTransportActions", "string", false));
        StateVariable numberOfTracks = new StateVariable("NumberOfTracks", "ui4", false);
        // 4294967295 is 2^32 − 1, the top of the ui4 range. NumberOfTracks passes null as the
        // third value to setRange, where CurrentTrack below passes "1".
        numberOfTracks.setRange("0", "4294967295", null);
        service.addVariable(numberOfTracks);
        service.addVariable(new StateVariable("PossibleRecordStorageMedia", "string", false));
        StateVariable currentTrack = new StateVariable("CurrentTrack", "ui4", false);
        currentTrack.setRange("0", "4294967295", "1");
        service.addVariable(currentTrack);
        service.addVariable(new StateVariable("CurrentTrackMetaData", "string", false));
        // PlaybackStorageMedium and RecordStorageMedium receive the same 33 strings, each in its
        // own array literal, so editing one list leaves the other unchanged.
        StateVariable playbackMedium = new StateVariable("PlaybackStorageMedium", "string", false);
        playbackMedium.setAllowedValues(new String[]{"UNKNOWN", "DV", "MINI-DV", "VHS", "W-VHS", "S-VHS", "D-VHS", "VHSC", "VIDEO8", "HI8", "CD-ROM", "CD-DA", "CD-R", "CD-RW", "VIDEO-CD", "SACD", "MD-AUDIO", "MD-PICTURE", "DVD-ROM", "DVD-VIDEO", "DVD-R", "DVD+RW", "DVD-RW", "DVD-RAM", "DVD-AUDIO", "DAT", "LD", "HDD", "MICRO-MV", "NETWORK", "NONE", "NOT_IMPLEMENTED", " vendor-defined "});
        service.addVariable(playbackMedium);
        service.addVariable(new StateVariable("AVTransportURIMetaData", "string", false));
        service.addVariable(new StateVariable("A_ARG_TYPE_SeekTarget", "string", false));
        StateVariable recordMedium = new StateVariable("RecordStorageMedium", "string", false);
        recordMedium.setAllowedValues(new String[]{"UNKNOWN", "DV", "MINI-DV", "VHS", "W-VHS", "S-VHS", "D-VHS", "VHSC", "VIDEO8", "HI8", "CD-ROM", "CD-DA", "CD-R", "CD-RW", "VIDEO-CD", "SACD", "MD-AUDIO", "MD-PICTURE", "DVD-ROM", "DVD-VIDEO", "DVD-R", "DVD+RW", "DVD-RW", "DVD-RAM", "DVD-AUDIO", "DAT", "LD", "HDD", "MICRO-MV", "NETWORK", "NONE", "NOT_IMPLEMENTED", " vendor-defined "});
        service.addVariable(recordMedium);
        service.addVariable(new StateVariable("AbsoluteCounterPosition", "i4", false));
        // LastChange is the only AVTransport variable built with true as the third argument;
        // setLastChange writes this one.
        service.addVariable(new StateVariable("LastChange", "string", true));
        service.addVariable(new StateVariable("AVTransportURI", "string", false));
        service.addVariable(new StateVariable("CurrentTrackDuration", "string", false));
        // A_ARG_TYPE_SeekMode types the Unit argument of Seek, so Unit is tied to these eight
        // strings.
        StateVariable seekMode = new StateVariable("A_ARG_TYPE_SeekMode", "string", false);
        seekMode.setAllowedValues(new String[]{"ABS_TIME", "REL_TIME", "ABS_COUNT", "REL_COUNT", "TRACK_NR", "CHANNEL_FREQ", "TAPE-INDEX", "FRAME"});
        service.addVariable(seekMode);
        // Two numbered sets share this list, 0:EP to 2:SP and 0:BASIC to 2:HIGH, so each digit
        // prefix appears twice.
        StateVariable recordQualityMode = new StateVariable("CurrentRecordQualityMode", "string", false);
        recordQualityMode.setAllowedValues(new String[]{"0:EP", "1:LP", "2:SP", "0:BASIC", "1:MEDIUM", "2:HIGH", "NOT_IMPLEMENTED", " vendor-defined "});
        service.addVariable(recordQualityMode);
        StateVariable writeStatus = new StateVariable("RecordMediumWriteStatus", "string", false);
        writeStatus.setAllowedValues(new String[]{"WRITABLE", "PROTECTED", "NOT_WRITABLE", "UNKNOWN", "NOT_IMPLEMENTED"});
        service.addVariable(writeStatus);
        // Each action below has the same shape: clear the list, add ServiceRecords in argument
        // order with IN or OUT and the variable that types them, then call addAction with a
        // handler holding this device.
        parameters.clear();
        // Every AVTransport action takes InstanceID first, typed by A_ARG_TYPE_InstanceID (ui4).
        // The two handlers that parse it use Long.valueOf and drop the result.
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        parameters.add(new ServiceRecord("Actions", DeviceType.OUT, service.getVariable("CurrentTransportActions")));
        service.addAction(new ServiceAction("GetCurrentTransportActions", parameters, new GetTransportActionsHandler(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        parameters.add(new ServiceRecord("PlayMedia", DeviceType.OUT, service.getVariable("PossiblePlaybackStorageMedia")));
        parameters.add(new ServiceRecord("RecMedia", DeviceType.OUT, service.getVariable("PossibleRecordStorageMedia")));
        parameters.add(new ServiceRecord("RecQualityModes", DeviceType.OUT, service.getVariable("PossibleRecordQualityModes")));
        // These three OUT records are in the same order in which GetDeviceCapabilitiesHandler adds
        // its values to results: PlayMedia, RecMedia, RecQualityModes.
        service.addAction(new ServiceAction("GetDeviceCapabilities", parameters, new GetDeviceCapabilitiesHandler(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        // NrTracks is bound to NumberOfTracks, so it carries that variable's ui4 type and its 0 to
        // 4294967295 range.
        parameters.add(new ServiceRecord("NrTracks", DeviceType.OUT, service.getVariable("NumberOfTracks")));
        parameters.add(new ServiceRecord("MediaDuration", DeviceType.OUT, service.getVariable("CurrentMediaDuration")));
        parameters.add(new ServiceRecord("CurrentURI", DeviceType.OUT, service.getVariable("AVTransportURI")));
        parameters.add(new ServiceRecord("CurrentURIMetaData", DeviceType.OUT, service.getVariable("AVTransportURIMetaData")));
        parameters.add(new ServiceRecord("NextURI", DeviceType.OUT, service.getVariable("NextAVTransportURI")));
        parameters.add(new ServiceRecord("NextURIMetaData", DeviceType.OUT, service.getVariable("NextAVTransportURIMetaData")));
        parameters.add(new ServiceRecord("PlayMedium", DeviceType.OUT, service.getVariable("PlaybackStorageMedium")));
        parameters.add(new ServiceRecord("RecordMedium", DeviceType.OUT, service.getVariable("RecordStorageMedium")));
        parameters.add(new ServiceRecord("WriteStatus", DeviceType.OUT, service.getVariable("RecordMediumWriteStatus")));
        service.addAction(new ServiceAction("GetMediaInfo", parameters, new GetMediaInfoAction(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        parameters.add(new ServiceRecord("Track", DeviceType.OUT, service.getVariable("CurrentTrack")));
        parameters.add(new ServiceRecord("TrackDuration", DeviceType.OUT, service.getVariable("CurrentTrackDuration")));
        parameters.add(new ServiceRecord("TrackMetaData", DeviceType.OUT, service.getVariable("CurrentTrackMetaData")));
        parameters.add(new ServiceRecord("TrackURI", DeviceType.OUT, service.getVariable("CurrentTrackURI")));
        parameters.add(new ServiceRecord("RelTime", DeviceType.OUT, service.getVariable("RelativeTimePosition")));
        parameters.add(new ServiceRecord("AbsTime", DeviceType.OUT, service.getVariable("AbsoluteTimePosition")));
        // RelCount and AbsCount are i4 counters, while the RelTime and AbsTime positions are plain
        // strings.
        parameters.add(new ServiceRecord("RelCount", DeviceType.OUT, service.getVariable("RelativeCounterPosition")));
        parameters.add(new ServiceRecord("AbsCount", DeviceType.OUT, service.getVariable("AbsoluteCounterPosition")));
        service.addAction(new ServiceAction("GetPositionInfo", parameters, new GetPositionInfoAction(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        parameters.add(new ServiceRecord("CurrentTransportState", DeviceType.OUT, service.getVariable("TransportState")));
        parameters.add(new ServiceRecord("CurrentTransportStatus", DeviceType.OUT, service.getVariable("TransportStatus")));
        // TransportPlaySpeed types CurrentSpeed as OUT here and Play's Speed as IN below, so one
        // variable serves both directions.
        parameters.add(new ServiceRecord("CurrentSpeed", DeviceType.OUT, service.getVariable("TransportPlaySpeed")));
        service.addAction(new ServiceAction("GetTransportInfo", parameters, new GetTransportInfoAction(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        parameters.add(new ServiceRecord("PlayMode", DeviceType.OUT, service.getVariable("CurrentPlayMode")));
        parameters.add(new ServiceRecord("RecQualityMode", DeviceType.OUT, service.getVariable("CurrentRecordQualityMode")));
        service.addAction(new ServiceAction("GetTransportSettings", parameters, new GetTransportSettingsAction(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        // Next, Pause, Previous and Stop take only InstanceID and declare no output.
        service.addAction(new ServiceAction("Next", parameters, new NextActionHandler(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        service.addAction(new ServiceAction("Pause", parameters, new PauseActionHandler(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        parameters.add(new ServiceRecord("Speed", DeviceType.IN, service.getVariable("TransportPlaySpeed")));
        service.addAction(new ServiceAction("Play", parameters, new PlayActionHandler(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        service.addAction(new ServiceAction("Previous", parameters, new PreviousActionHandler(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        parameters.add(new ServiceRecord("Unit", DeviceType.IN, service.getVariable("A_ARG_TYPE_SeekMode")));
        // Target is a plain string with no list, so its format is left to whatever handles Seek.
        parameters.add(new ServiceRecord("Target", DeviceType.IN, service.getVariable("A_ARG_TYPE_SeekTarget")));
        service.addAction(new ServiceAction("Seek", parameters, new SeekActionHandler(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        // AVTransportURI types this input and the CurrentURI output of GetMediaInfo, and
        // AVTransportURIMetaData does the same for the metadata.
        parameters.add(new ServiceRecord("CurrentURI", DeviceType.IN, service.getVariable("AVTransportURI")));
        parameters.add(new ServiceRecord("CurrentURIMetaData", DeviceType.IN, service.getVariable("AVTransportURIMetaData")));
        service.addAction(new ServiceAction("SetAVTransportURI", parameters, new SetUriActionHandler(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        // NewPlayMode is bound to CurrentPlayMode, so it shares that variable's NORMAL,
        // REPEAT_ALL, INTRO list.
        parameters.add(new ServiceRecord("NewPlayMode", DeviceType.IN, service.getVariable("CurrentPlayMode")));
        service.addAction(new ServiceAction("SetPlayMode", parameters, new SetPlayModeActionHandler(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service.getVariable("A_ARG_TYPE_InstanceID")));
        service.addAction(new ServiceAction("Stop", parameters, new StopActionHandler(this)));
        // Services are attached in the order AVTransport, ConnectionManager, RenderingControl.
        this.device.addService(service);
        // ConnectionManager declares no A_ARG_TYPE_InstanceID, and none of its actions takes one.
        UpnpService service2 = new UpnpService("urn:schemas-upnp-org:service:ConnectionManager:1", "urn:schemas-upnp-org:service:ConnectionManager");
        service2.addVariable(new StateVariable("A_ARG_TYPE_ConnectionManager", "string", false));
        // SinkProtocolInfo, SourceProtocolInfo and CurrentConnectionIDs are the variables in this
        // service built with true, like LastChange in the other two services.
        service2.addVariable(new StateVariable("SinkProtocolInfo", "string", true));
        StateVariable connectionStatus = new StateVariable("A_ARG_TYPE_ConnectionStatus", "string", false);
        connectionStatus.setAllowedValues(new String[]{"OK", "ContentFormatMismatch", "InsufficientBandwidth", "UnreliableChannel", "Unknown"});
        service2.addVariable(connectionStatus);
        service2.addVariable(new StateVariable("A_ARG_TYPE_AVTransportID", "i4", false));
        StateVariable direction = new StateVariable("A_ARG_TYPE_Direction", "string", false);
        direction.setAllowedValues(new String[]{"Input", "Output"});
        service2.addVariable(direction);
        service2.addVariable(new StateVariable("A_ARG_TYPE_RcsID", "i4", false));
        service2.addVariable(new StateVariable("A_ARG_TYPE_ProtocolInfo", "string", false));
        service2.addVariable(new StateVariable("A_ARG_TYPE_ConnectionID", "i4", false));
        service2.addVariable(new StateVariable("SourceProtocolInfo", "string", true));
        service2.addVariable(new StateVariable("CurrentConnectionIDs", "string", true));
        parameters.clear();
        // GetCurrentConnectionIDs and GetProtocolInfo have only OUT arguments, so their handlers
        // receive no inputs.
        parameters.add(new ServiceRecord("ConnectionIDs", DeviceType.OUT, service2.getVariable("CurrentConnectionIDs")));
        service2.addAction(new ServiceAction("GetCurrentConnectionIDs", parameters, new GetCurrentConnectionIdsActionHandler(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("ConnectionID", DeviceType.IN, service2.getVariable("A_ARG_TYPE_ConnectionID")));
        parameters.add(new ServiceRecord("RcsID", DeviceType.OUT, service2.getVariable("A_ARG_TYPE_RcsID")));
        parameters.add(new ServiceRecord("AVTransportID", DeviceType.OUT, service2.getVariable("A_ARG_TYPE_AVTransportID")));
        parameters.add(new ServiceRecord("ProtocolInfo", DeviceType.OUT, service2.getVariable("A_ARG_TYPE_ProtocolInfo")));
        parameters.add(new ServiceRecord("PeerConnectionManager", DeviceType.OUT, service2.getVariable("A_ARG_TYPE_ConnectionManager")));
        // A_ARG_TYPE_ConnectionID types both the ConnectionID input and this PeerConnectionID
        // output.
        parameters.add(new ServiceRecord("PeerConnectionID", DeviceType.OUT, service2.getVariable("A_ARG_TYPE_ConnectionID")));
        // Direction is tied to the Input or Output list, and Status to the five ConnectionStatus
        // strings declared above.
        parameters.add(new ServiceRecord("Direction", DeviceType.OUT, service2.getVariable("A_ARG_TYPE_Direction")));
        parameters.add(new ServiceRecord("Status", DeviceType.OUT, service2.getVariable("A_ARG_TYPE_ConnectionStatus")));
        service2.addAction(new ServiceAction("GetCurrentConnectionInfo", parameters, new GetCurrentConnectionInfoActionHandler(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("Source", DeviceType.OUT, service2.getVariable("SourceProtocolInfo")));
        parameters.add(new ServiceRecord("Sink", DeviceType.OUT, service2.getVariable("SinkProtocolInfo")));
        service2.addAction(new ServiceAction("GetProtocolInfo", parameters, new GetProtocolInfoActionHandler(this)));
        this.device.addService(service2);
        // RenderingControl declares its own A_ARG_TYPE_InstanceID and LastChange, separate from
        // the AVTransport variables of the same names. The calls on service3 below look them up in
        // this service.
        UpnpService service3 = new UpnpService("urn:schemas-upnp-org:service:RenderingControl:1", "urn:schemas-upnp-org:service:RenderingControl");
        StateVariable volume = new StateVariable("Volume", "ui2", false);
        // Volume is ui2 and receives 0, 100 and 1 from setRange. SetVolumeHandler casts the
        // requested value to char, which is also 16 bits unsigned.
        volume.setRange("0", "100", "1");
        service3.addVariable(volume);
        service3.addVariable(new StateVariable("A_ARG_TYPE_InstanceID", "ui4", false));
        StateVariable presetName = new StateVariable("A_ARG_TYPE_PresetName", "string", false);
        // A_ARG_TYPE_PresetName and PresetNameList receive equal three-entry lists, each in its
        // own array.
        presetName.setAllowedValues(new String[]{"FactoryDefaults", "InstallationDefaults", "Vendor defined"});
        service3.addVariable(presetName);
        service3.addVariable(new StateVariable("Mute", "boolean", false));
        service3.addVariable(new StateVariable("LastChange", "string", true));
        StateVariable channel = new StateVariable("A_ARG_TYPE_Channel", "string", false);
        channel.setAllowedValues(new String[]{"Master", "LF", "RF"});
        service3.addVariable(channel);
        StateVariable presetNameList = new StateVariable("PresetNameList", "string", false);
        presetNameList.setAllowedValues(new String[]{"FactoryDefaults", "InstallationDefaults", "Vendor defined"});
        service3.addVariable(presetNameList);
        parameters.clear();
        // The mute and volume actions take InstanceID and then Channel (Master, LF or RF).
        // SetVolumeHandler reads Channel but does not use it.
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service3.getVariable("A_ARG_TYPE_InstanceID")));
        parameters.add(new ServiceRecord("Channel", DeviceType.IN, service3.getVariable("A_ARG_TYPE_Channel")));
        parameters.add(new ServiceRecord("CurrentMute", DeviceType.OUT, service3.getVariable("Mute")));
        service3.addAction(new ServiceAction("GetMute", parameters, new GetMuteAction(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service3.getVariable("A_ARG_TYPE_InstanceID")));
        parameters.add(new ServiceRecord("Channel", DeviceType.IN, service3.getVariable("A_ARG_TYPE_Channel")));
        parameters.add(new ServiceRecord("CurrentVolume", DeviceType.OUT, service3.getVariable("Volume")));
        service3.addAction(new ServiceAction("GetVolume", parameters, new GetVolumeAction(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service3.getVariable("A_ARG_TYPE_InstanceID")));
        parameters.add(new ServiceRecord("CurrentPresetNameList", DeviceType.OUT, service3.getVariable("PresetNameList")));
        service3.addAction(new ServiceAction("ListPresets", parameters, new ListPresetsAction(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service3.getVariable("A_ARG_TYPE_InstanceID")));
        // SelectPreset declares no output; its PresetName is typed by A_ARG_TYPE_PresetName.
        parameters.add(new ServiceRecord("PresetName", DeviceType.IN, service3.getVariable("A_ARG_TYPE_PresetName")));
        service3.addAction(new ServiceAction("SelectPreset", parameters, new SelectPresetAction(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service3.getVariable("A_ARG_TYPE_InstanceID")));
        parameters.add(new ServiceRecord("Channel", DeviceType.IN, service3.getVariable("A_ARG_TYPE_Channel")));
        parameters.add(new ServiceRecord("DesiredMute", DeviceType.IN, service3.getVariable("Mute")));
        service3.addAction(new ServiceAction("SetMute", parameters, new SetMuteAction(this)));
        parameters.clear();
        parameters.add(new ServiceRecord("InstanceID", DeviceType.IN, service3.getVariable("A_ARG_TYPE_InstanceID")));
        parameters.add(new ServiceRecord("Channel", DeviceType.IN, service3.getVariable("A_ARG_TYPE_Channel")));
        parameters.add(new ServiceRecord("DesiredVolume", DeviceType.IN, service3.getVariable("Volume")));
        service3.addAction(new ServiceAction("SetVolume", parameters, new SetVolumeHandler(this)));
        this.device.addService(service3);
        // Assigned only here, after all three services are attached, so setLastChange, which can
        // only run once construction has finished, works on the fully built device.
        this.upnpDevice = this.device;
    }

    /**
     * Walks the device's services, takes the first whose type equals the unversioned AVTransport
     * string, and writes value into that service's LastChange. RenderingControl's LastChange is
     * never touched here.
     */
    public final void setLastChange(String value) {
        ListIterator it = this.upnpDevice.services.listIterator();
        UpnpService service = null;
        while (true) {
            // The loop ends on the first match or when the list runs out, and the second case
            // leaves service null.
            if (!it.hasNext()) {
                break;
            }
            UpnpService next = (UpnpService) it.next();
            if (next.type.equals("urn:schemas-upnp-org:service:AVTransport")) {
                service = next;
                break;
            }
        }
        // If nothing matched, service is null and this line throws NullPointerException. The
        // constructor adds a service built with the same unversioned string.
        service.getVariable("LastChange").setValue(value);
    }
}
