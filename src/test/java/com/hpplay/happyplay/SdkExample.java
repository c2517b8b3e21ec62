/*
 * Runs the SDK the way a host app would, but makes no assertions: its result is the printed trace.
 * The app's uid is set to 1000 before AllCast is built. The test then names the device, turns
 * AirPlay, DMR and photo display on, and asks the SDK to start its daemon. The start intent is
 * taken from the shadow application and the service is built from it, and the main looper is
 * pumped for a while. Last, it prints each broadcast sent, whether the service stopped itself, and
 * whether AirPlay and DMR are running.
 */
package com.hpplay.happyplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The receiver SDK's example: plays a host app under Robolectric. The host is a system app (the
 * daemon runs only as one) whose player prints every call the SDK makes on it. It creates AllCast,
 * names the device, sets the switches, starts the daemon and prints what happens.
 * Run: mvn -o -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Each iControl call prints one "player:" line and changes nothing. The queries answer 0 or
     * false, so the SDK always sees a player that is idle, at position 0 and with no duration.
     */
    static class PrintingPlayer implements iControl {
        private void print(String call) {
            System.out.println("player: " + call);
        }

        /**
         * The listener is dropped, so the SDK never receives any playback events back from this
         * player.
         */
        public void setVideoUrl(String sessionId, String url, float startPosition, String protocol, String clientName,
                OnAirPlayEventListener listener) {
            print("setVideoUrl " + url + " at " + startPosition + " from " + protocol + " " + clientName);
        }

        public void play(String sessionId) { print("play"); }
        public void pause(String sessionId) { print("pause"); }
        public void stop(String sessionId) { print("stop"); }
        public void seekTo(String sessionId, int positionMs) { print("seekTo " + positionMs); }
        public int getDuration(String sessionId) { print("getDuration"); return 0; }
        public int getCurrentPosition(String sessionId) { print("getCurrentPosition"); return 0; }
        public boolean isPlaying(String sessionId) { print("isPlaying"); return false; }
        public void setVolume(String sessionId, int volume) { print("setVolume " + volume); }
        public void setMute(String sessionId, boolean mute) { print("setMute " + mute); }
        public void onPhotoDisplay(String sessionId, String path, String clientName) { print("onPhotoDisplay " + path); }
        public void onPhotoDispose() { print("onPhotoDispose"); }
        public void onScreenCodeShow(String code, int timeoutMs) { print("onScreenCodeShow " + code); }
        public void onScreenCodeDispose(String code) { print("onScreenCodeDispose"); }
    }

    @Test
    public void run() {
        // Sends android.util.Log output to stdout, so the SDK's own log lines interleave with the
        // host and player lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // 1000 is Android's system uid. It is written into the package info before AllCast exists,
        // so the SDK reads the system uid from its first call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.uid = 1000;

        AllCast allCast = new AllCast(app, new PrintingPlayer());
        allCast.setDeviceName("Living room");
        allCast.setAirPlaySwitch(true);
        allCast.setDMRSwitch(true);
        allCast.setPhotoDisplayMode(true);
        System.out.println("host: SDK " + allCast.getVersion() + ", mirroring supported: " + allCast.isMirrorSupported());

        // Under Robolectric, startDaemonService only records the intent and runs no service; the
        // next line takes that recorded intent.
        allCast.startDaemonService();
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("host: started " + start.getComponent().getClassName());
        // create() and then startCommand(flags 0, startId 1) drive onCreate and onStartCommand
        // with the same intent the SDK sent.
        ServiceController<daemonService> daemon = Robolectric.buildService(daemonService.class, start).create().startCommand(0, 1);
        // Twenty rounds of idling the main looper and sleeping 100 ms give about 2 s in all for
        // the daemon's work and its posted callbacks to run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(100);
        }
        // This covers every broadcast the application has sent so far, in the order it sent them.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            System.out.println("host: broadcast " + sent.getAction());
        // True only if the service called stopSelf during the pumped period.
        System.out.println("host: daemon stopped itself: " + shadowOf(daemon.get()).isStoppedBySelf());
        System.out.println("host: AirPlay running: " + allCast.isAirPlayRuning() + ", port " + allCast.getAirPlayPort()
                + "; DMR running: " + allCast.isDMRRuning());
        // Runs onDestroy so the daemon can shut down before the test ends.
        daemon.destroy();
    }
}
