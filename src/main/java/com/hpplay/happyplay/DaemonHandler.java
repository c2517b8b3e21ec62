/*
 * Runs the daemon's delayed and repeating steps, keyed by message code, on the handler's thread,
 * and starts worker threads for network detection, watchdog, republish, restart and server
 * connection. Startup chains 23, which waits for mounted external storage, into 20, which starts
 * network detection; 21 and 22 poll the network every 2 s; 36 re-arms itself every 60 s.
 */
package com.hpplay.happyplay;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

final class DaemonHandler extends Handler
{
  daemonService service;

  DaemonHandler(daemonService s)
  {
    this.service = s;
  }

  @Override
  public final void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    case 20:
      Logger.log("Daemon", "DELAY INIT ...");
      this.service.localIp = this.service.prefs.getString("happyplay_name_custom", this.service.state.serviceName);
      new NetworkDetectThread(this).start();
      break;
    case 21:
      this.service.netHelper.updateNetworkState();
      if (!this.service.netHelper.isConnected())
      {
        this.service.handler.sendEmptyMessageDelayed(21, 2000L);
        return;
      }

      // An AP connection starts services with paused set to true, the flag DaemonReceiver's
      // hotspot branch needs before it stops the server.
      if ((!this.service.netHelper.getNetworkType().equals("AP")) || 
        (this.service.running)) break; Logger.log("Daemon", "[AP] connected");
      this.service.serverEnabled = true;
      daemonService.startServer(this.service);
      this.service.paused = true;
      break;
    case 22:
      this.service.netHelper.updateNetworkState();
      if (!this.service.netHelper.isConnected())
      {
        this.service.handler.sendEmptyMessageDelayed(22, 2000L);
        return;
      }
      // A Wi-Fi connection starts services with paused false; any other network type, or an
      // already running server, ends the poll.
      if ((!this.service.netHelper.getNetworkType().equals("WIFI")) || 
        (this.service.running)) break;
      this.service.serverEnabled = true;
      daemonService.startServer(this.service);
      this.service.paused = false;
      break;
    case 23:
      if (!Environment.getExternalStorageState().equals("mounted"))
      {
        Logger.log("Daemon", "Checking SDCARD......");
        this.service.handler.sendEmptyMessageDelayed(23, 2000L);
        return;
      }
      this.service.handler.sendEmptyMessageDelayed(20, 500L);
      break;
    case 27:
      this.service.stopSelf();
      break;
    case 28:
      this.service.dnsEnabled = false;
      break;
    case 31:
      Logger.log("Daemon", "Detect Server Info ......");
      if (this.service.jdns.getFun1() <= 0)
      {
        new NetworkWatchdog(this).start();
      }
      break;
    case 36:
      // Breaking here skips the re-arm below, so the 60 s cycle ends while the server is stopped
      // or bonjourSleeping is set, and resumes only when something posts 36 again.
      if ((!this.service.running) || (this.service.bonjourSleeping)) break;
      if ((this.service.bonjourRunning) && (!this.service.destroyed) && 
        (!this.service.state.playing) && (!this.service.state.ready) && 
        (!this.service.state.muted) && 
        (!this.service.state.seeking)) {
        Logger.log("Daemon", "Republishing...");
        new ServiceRepublisher(this).start();
      }

      // Pending duplicates are dropped so only one 36 is queued; once state.useClientBonjour is set the
      // cycle stops.
      while (this.service.handler.hasMessages(36)) {
        this.service.handler.removeMessages(36);
      }
      if (this.service.state.useClientBonjour) return;
      this.service.handler.sendEmptyMessageDelayed(36, 60000L);

      break;
    case 24:
      new DelayedRestartThread(this).start();
      break;
    case 25:
      Logger.log("Daemon", "Connect Server ... ");
      if (this.service.destroyed) {
        break;
      }
      new ServerConnectThread(this).start();
      break;
    default:
      break;
    }
  }
}
