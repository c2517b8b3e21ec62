/*
 * Gives the host app one object for driving the daemon, backed by the process-wide SessionState
 * singleton and the context's default SharedPreferences. Setters write either singleton fields or
 * preference keys, start and stop calls send broadcasts or start and stop daemonService, and
 * getters read singleton flags. Almost every method first checks mContext and returns a sentinel
 * such as false, -1, -2, 0 or "" when it is null. publishService fills one of ten ServiceProfile slots
 * and marks it busy before broadcasting a republish request.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class AllCast
{
  /**
   * Null context is the guard almost every method checks before touching state.
   */
  private Context mContext;
  /**
   * Shared singleton, so every AllCast instance reads and writes the same fields.
   */
  private SessionState mPlaybackService;

  /**
   * Installs control as the singleton's remoteControl and clears all ten channelBusy slots.
   * Constructing a second AllCast therefore also clears slots marked busy through an earlier one.
   */
  public AllCast(Context context, iControl control)
  {
    this.mContext = context;

    this.mPlaybackService = SessionState.getInstance();
    this.mPlaybackService.remoteControl = control;


    for (int i = 0; i < 10; ++i)
    {
      this.mPlaybackService.channelBusy[i] = false;
    }
  }

  /**
   * Stores the array reference and the length cast to short. A length above 32767 wraps, for
   * example 40000 becomes -25536.
   */
  public boolean setRAOPTXTRecord(byte[] aesIv, int ivLen)
  {
    if (this.mContext == null)
    {
      return false;
    }

    this.mPlaybackService.aesIv = aesIv;
    this.mPlaybackService.ivLength = (short)ivLen;

    return true;
  }

  /**
   * Same pattern as setRAOPTXTRecord, but it fills aesKey and keyLength instead.
   */
  public boolean setAirPlayTXTRecord(byte[] aesKey, int keyLen)
  {
    if (this.mContext == null)
    {
      return false;
    }

    this.mPlaybackService.aesKey = aesKey;
    this.mPlaybackService.keyLength = (short)keyLen;

    return true;
  }

  /**
   * Returns -2 without a context, -1 for a profile outside 0..9, and 0 otherwise. The profile is
   * both the slot index and the serviceId value. For example, profile 3 stores a ServiceProfile with serviceId
   * 3 in serviceProfiles[3] and sets channelBusy[3]. Publishing to a slot that is already busy
   * replaces its stored profile. The broadcast carries INDEX as slot plus one, as removeService
   * does.
   */
  public int publishService(int profile, String name, String type, String domain, short port, short flags, byte[] txtRecord)
  {
    if (this.mContext == null)
    {
      return -2;
    }
    if ((profile < 0) || (profile > 9))
    {
      return -1;
    }

    ServiceProfile service = new ServiceProfile();

    service.serviceId = profile;
    service.name = name;
    service.type = type;
    service.domain = domain;
    service.port = port;
    service.flags = flags;
    service.txtRecord = txtRecord;

    this.mPlaybackService.serviceProfiles[profile] = service;
    this.mPlaybackService.channelBusy[profile] = true;
    Intent intent = new Intent("com.hpplaysdk.jmdns.REPUBLSH");
    intent.putExtra("INDEX", profile + 1);
    this.mContext.sendBroadcast(intent);
    return 0;
  }

  public int setPublishType(boolean priv)
  {
    if (this.mContext == null)
    {
      return -1;
    }

    // Returns -1 only for a missing context and 0 otherwise.
    this.mPlaybackService.useClientBonjour = priv;
    return 0;
  }

  /**
   * Invalid slots are ignored without any signal. The broadcast carries INDEX as slot plus one, so
   * slot 0 is sent as 1 and slot 9 as 10. channelBusy and serviceProfiles are left unchanged here.
   */
  public void removeService(int slot)
  {
    if (this.mContext == null)
    {
      return;
    }
    if ((slot < 0) || (slot > 9))
    {
      return;
    }

    Intent intent = new Intent("com.hpplaysdk.jmdns.REOVE");
    Bundle extras = new Bundle();
    extras.putInt("INDEX", slot + 1);
    intent.putExtras(extras);
    this.mContext.sendBroadcast(intent);
  }

  public void startDaemonService()
  {
    if (this.mContext == null)
    {
      return;
    }

    this.mContext.startService(new Intent(this.mContext, daemonService.class));
  }

  public void stopDaemonService()
  {
    if (this.mContext == null)
    {
      return;
    }

    this.mContext.stopService(new Intent(this.mContext, daemonService.class));
  }

  /**
   * Each of these three getters reports false when there is no context, whatever the flag holds.
   */
  public boolean isRaopRuning()
  {
    return this.mContext != null ? this.mPlaybackService.hasVideo : false;
  }

  public boolean isAirPlayRuning()
  {
    return this.mContext != null ? this.mPlaybackService.hasAudio : false;
  }

  public boolean isDMRRuning()
  {
    return this.mContext != null ? this.mPlaybackService.verified : false;
  }

  public int getAuthorizationId()
  {
    return this.mContext != null ? this.mPlaybackService.serviceId : 0;
  }

  /**
   * Returns -1 without a context, -2 while hasVideo is false, and otherwise videoBufferSize.
   */
  public int getRaopPort()
  {
    return this.mContext != null ? this.mPlaybackService.hasVideo ? this.mPlaybackService.videoBufferSize : -2 : -1;
  }

  /**
   * Same three-way result as getRaopPort, but keyed on hasAudio and returning audioBufferSize.
   */
  public int getAirPlayPort()
  {
    return this.mContext != null ? this.mPlaybackService.hasAudio ? this.mPlaybackService.audioBufferSize : -2 : -1;
  }

  public String getAirPlayPassword()
  {
    // An empty string means either that no context is set or that no password has been stored.
    return this.mContext != null ? PreferenceManager.getDefaultSharedPreferences(this.mContext).getString("happyplay_airplay_password", "") : "";
  }

  public boolean setAirPlayPassword(String password) {
    if (this.mContext == null) {
      return false;
    }

    SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
    SharedPreferences.Editor editor = localSharedPreferences.edit();

    editor.putString("happyplay_airplay_password", password);
    // commit writes synchronously. Its result is ignored, so the method reports true even if the
    // write fails.
    editor.commit();

    return true;
  }

  public boolean getScreenCodeAuthorizedMode() {
    return this.mContext != null ? PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean("happyplay_use_screenpassword", false) : false;
  }

  public boolean setScreenCodeAuthorizedMode(boolean useRTPScreenCode)
  {
    if (this.mContext == null)
    {
      return false;
    }

    SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
    SharedPreferences.Editor editor = localSharedPreferences.edit();

    editor.putBoolean("happyplay_use_screenpassword", useRTPScreenCode);
    editor.commit();

    return true;
  }

  /**
   * Unlike the other setters this one has no context check, so it writes the singleton even when
   * mContext is null.
   */
  public void setScreenCodeTimeout(int ms)
  {
    this.mPlaybackService.timeoutMs = ms;
  }

  /**
   * Only sends the broadcast. true means the broadcast was sent, not that the service actually
   * started.
   */
  public boolean startAirPlayService()
  {
    if (this.mContext == null)
    {
      return false;
    }

    Intent intent = new Intent("com.hpplaysdk.jmdns.START");

    this.mContext.sendBroadcast(intent);
    return true;
  }

  public boolean stopAirPlayService()
  {
    if (this.mContext == null)
    {
      return false;
    }

    Intent intent = new Intent("com.hpplaysdk.jmdns.STOP");

    this.mContext.sendBroadcast(intent);
    return true;
  }

  public boolean startDMRService()
  {
    if (this.mContext == null)
    {
      return false;
    }

    Intent intent = new Intent("com.hpplaysdk.happyplay.DLNA_RENDER_START");

    this.mContext.sendBroadcast(intent);
    return true;
  }

  public boolean stopDMRService()
  {
    if (this.mContext == null)
    {
      return false;
    }

    Intent intent = new Intent("com.hpplaysdk.happyplay.DLNA_RENDER_STOP");

    this.mContext.sendBroadcast(intent);
    return true;
  }

  /**
   * Only persists the switch. Nothing is broadcast, so the change takes effect only when something
   * next reads the preference.
   */
  public boolean setAirPlaySwitch(boolean enable)
  {
    if (this.mContext == null)
    {
      return false;
    }

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
    SharedPreferences.Editor editor = preferences.edit();

    editor.putBoolean("happyplay_is_enable_airplay", enable);
    editor.commit();
    return true;
  }

  public boolean setDMRSwitch(boolean enable)
  {
    if (this.mContext == null)
    {
      return false;
    }

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
    SharedPreferences.Editor editor = preferences.edit();

    editor.putBoolean("happyplay_is_enable_dlna", enable);
    editor.commit();
    return true;
  }

  public boolean setPublishServiceSwith(boolean open)
  {
    if (this.mContext == null)
    {
      return false;
    }

    // Stored only in memory on the singleton and not persisted.
    this.mPlaybackService.useTcp = open;

    return true;
  }

  /**
   * Writes the flag both to preferences and to the singleton's videoEnabled, so the in-memory
   * value and the persisted value agree.
   */
  public boolean setDisplayFrameRateSwitch(boolean show)
  {
    if (this.mContext == null)
    {
      return false;
    }

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
    SharedPreferences.Editor editor = preferences.edit();

    editor.putBoolean("happyplay_is_show_fps", show);
    editor.commit();


    this.mPlaybackService.videoEnabled = show;
    return true;
  }

  public boolean setPhotoDisplayMode(boolean force)
  {
    if (this.mContext == null)
    {
      return false;
    }

    this.mPlaybackService.initialized = force;

    return true;
  }

  public String getVersion()
  {
    // A fixed string that is returned even when there is no context.
    return "LEBO-SDK-1.1.0.7r";
  }

  /**
   * Writes name index 5 and the custom name in a single commit and updates serviceName. Nothing is
   * broadcast, so a running server keeps its old name until NetworkWatchdog restarts it and
   * rereads happyplay_name_custom.
   */
  public boolean setDeviceName(String deviceName)
  {
    if (this.mContext == null)
    {
      return false;
    }

    this.mPlaybackService.serviceName = deviceName;

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
    SharedPreferences.Editor editor = preferences.edit();

    editor.putInt("happyplay_name_preference_index", 5);
    editor.putString("happyplay_name_custom", deviceName);
    editor.commit();
    return true;
  }

  /**
   * Commits the index and the name separately and only then broadcasts. Receivers of the broadcast
   * therefore see both values already stored.
   */
  public boolean changeDeviceName(String deviceName)
  {
    if (this.mContext == null)
    {
      return false;
    }

    this.mPlaybackService.serviceName = deviceName;

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
    SharedPreferences.Editor editor = preferences.edit();

    editor.putInt("happyplay_name_preference_index", 5);
    editor.commit();

    editor = preferences.edit();
    editor.putString("happyplay_name_custom", deviceName);
    editor.commit();

    Intent intent = new Intent("com.hpplaysdk.devicename.CHANGED");

    this.mContext.sendBroadcast(intent);

    return true;
  }

  public boolean setMirrorResolution(String resolution)
  {
    if (this.mContext == null)
    {
      return false;
    }

    // The split is on a literal asterisk. For example, "1920*1080" gives width 1920 and height
    // 1080, while "1920x1080" gives one part and returns false. A part that is not a number makes
    // Integer.valueOf throw NumberFormatException before anything is written.
    String[] parts = resolution.split("\\*");

    if (parts.length != 2)
    {
      return false;
    }

    int width = Integer.valueOf(parts[0]).intValue();
    int height = Integer.valueOf(parts[1]).intValue();

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
    SharedPreferences.Editor editor = preferences.edit();

    editor.putInt("mirror_resolution_width", width);
    editor.putInt("mirror_resolution_height", height);
    editor.commit();

    return true;
  }

  public boolean setMirrorDisplayMode(int mode)
  {
    boolean result = false;
    if (this.mContext != null)
    {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
      // Modes 1..3 map to indexes 0..2, and any other value falls back to 0. For example, mode 3
      // gives 2, mode 4 gives 3 and then 0, and mode 0 gives -1 and then 0.
      int modeIndex = mode - 1;
      if (modeIndex < 0) {
        modeIndex = 0;
      }
      if (modeIndex > 2) {
        modeIndex = 0;
      }
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("mirror_display_mode_index", modeIndex);
      editor.commit();
      // The change is only announced while playing. Otherwise the stored index is simply read
      // later.
      if (this.mPlaybackService.playing) {
        Intent intent = new Intent("com.hpplaysdk.happyplay.MIRROR_DISPLAYMODE_CHANGED");
        this.mContext.sendBroadcast(intent);
      }
      return true;
    }
    return result;
  }

  /**
   * Reports true when some decoder whose name does not start with OMX.google., the prefix of the
   * platform's software codecs, supports video/avc. The found flag breaks out of both the type
   * loop and the codec loop at the first match.
   */
  public boolean isMirrorSupported()
  {
    boolean result = false;
    boolean found = false;
    if (Build.VERSION.SDK_INT >= 21) {
      // On API 21 and above the list is built with ALL_CODECS (1). Older releases use the static
      // getCodecCount and getCodecInfoAt enumeration below.
      MediaCodecList mediacodeclist = new MediaCodecList(1);
      MediaCodecInfo[] mediacodecinfo = mediacodeclist.getCodecInfos();
      for (MediaCodecInfo mediaCodecInfo : mediacodecinfo) {
        if ((!mediaCodecInfo.isEncoder()) && (!mediaCodecInfo.getName().startsWith("OMX.google."))) {
          String[] types = mediaCodecInfo.getSupportedTypes();
          int i = 0;
          while (i < types.length) {
            if (types[i].equals("video/avc")) {
              found = true;
              break;
            }
            i++;
          }
          if (found)
            break;
        }
      }
      if (found)
        result = true;
    } else {
      for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
        MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
        if ((!codecInfo.isEncoder()) && (!codecInfo.getName().startsWith("OMX.google.")))
        {
          String[] types = codecInfo.getSupportedTypes();
          int j = 0;
          while (j < types.length) {
            if (types[j].equals("video/avc")) {
              found = true;
              break;
            }
            j++;
          }
          if (found)
            break;
        }
      }
      if (found)
        result = true;
    }
    return result;
  }
}
