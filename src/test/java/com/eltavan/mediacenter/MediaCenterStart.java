/*
 * Runs the whole app on one pumped main thread. run sets up the emulated box and starts
 * AmlMediaCenter, then loops in 100 ms steps. Each step hands queued service starts to
 * runStartedServices and queued screen starts to runOpenedScreens before advancing the looper. The
 * services map and screens list are the state these helpers share with run, which uses them at the
 * end to shut everything down. Output goes to standard out: the view tree is walked by print, and
 * search gathers SSDP answers over a plain UDP socket.
 */
package com.eltavan.mediacenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The media center's start: launches AmlMediaCenter under Robolectric on an emulated Amlogic box, runs
 * the services it starts and the screens it opens as the device would, keeps the main looper running for start.seconds (20 by
 * default) while its media server, renderer and control point answer on the network, prints what the
 * screen shows and what answers an SSDP search, saves the screen to target/mediacenter.png, then
 * leaves the app. Run in the loopback-only namespace:
 * ../shared/netns mvn -o -q test -Dtest=MediaCenterStart -Dstart.seconds=20
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaCenterStart {
    /**
     * Set at the start of run; both runner methods read their start queues from it.
     */
    private Application app;
    /**
     * Keyed by class name, so each service is built once however often it is started; insertion
     * order is the order of first start, which the final destroy loop follows.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
    /**
     * Screens the app opened besides the main one that are still alive.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    @Test
    public void run() throws Exception {
        // Sends the app's Log output to standard out with the rest.
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        ShadowBuild.setHardware("amlogic");
        File sdCard = new File(DMSAddShare.SD_PATH);
        // The SD card counts as mounted only if its path is a directory on the machine running the
        // test.
        ShadowEnvironment.setExternalStorageState(sdCard, sdCard.isDirectory() ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        // Any query of running tasks sees the launcher as the top activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
        // The device's media player plays whatever it is given, for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));

        ActivityController<AmlMediaCenter> main = Robolectric.buildActivity(AmlMediaCenter.class).setup();
        // start.seconds is read in seconds; the default 20 puts the end 20000 ms ahead.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
        // Each pass starts what was queued, sleeps 100 ms of real time so network threads
        // progress, then moves the looper clock 100 ms so delayed messages fire at about the
        // device's pace.
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            runOpenedScreens();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View screen = main.get().getWindow().getDecorView();
        System.out.println("start: the screen shows");
        print(screen);
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode lets drawing
        // produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/mediacenter.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: screen saved to " + png);
        System.out.println("start: the control point lists servers " + AmlMediaCenterService.amlCP.getMediaServerNameList()
                + " and renderers " + AmlMediaCenterService.amlCP.getMediaRendererNameList());
        for (String answer : search())
            System.out.println("start: SSDP answer " + answer);

        // finish marks the main screen as finishing, then pause, stop and destroy run its
        // lifecycle to the end.
        main.get().finish();
        main.pause().stop().destroy();
        for (ActivityController<? extends Activity> opened : screens)
            opened.pause().stop().destroy();
        // Drains the stopped-service queue; removing each one from the map keeps the next loop
        // from destroying it twice, and a stop for a service never run here is skipped.
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null;) {
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                System.out.println("start: left the app, stopped " + stopped.getComponent().getClassName());
            }
        }
        // Whatever is left was never stopped by the app and is destroyed now.
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
    }

    /** Creates each service the app starts, once, and hands it each start, as the device does. */
    private void runStartedServices() throws ClassNotFoundException {
        // Drains the queue fully, so a start queued while an earlier one is handled is run in the
        // same pass.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;) {
            String name = start.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // The first intent for a class creates the service with it; later intents reuse
                // the same controller.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create();
                services.put(name, service);
                System.out.println("start: running " + name);
            }
            // Each start reaches onStartCommand with flags 0 and start id 0.
            service.withIntent(start).startCommand(0, 0);
        }
    }

    /** Creates and shows each screen the app opens, and destroys each one that has finished, as the device does. */
    private void runOpenedScreens() throws ClassNotFoundException {
        for (Intent opened; (opened = shadowOf(app).getNextStartedActivity()) != null;) {
            System.out.println("start: opened " + opened.getComponent().getClassName() + " " + opened.getExtras());
            // The class named in the intent is loaded by name and must be an Activity; setup runs
            // its lifecycle up to resumed.
            screens.add(Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup());
        }
        // Iterates a copy, since finished screens are removed from the list inside the loop.
        for (ActivityController<? extends Activity> screen : new ArrayList<ActivityController<? extends Activity>>(screens)) {
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                screens.remove(screen);
                // get still returns the destroyed activity, so its class name can be printed.
                System.out.println("start: closed " + screen.get().getClass().getName());
            }
        }
    }

    private static void print(View view) {
        // A hidden view also hides its whole subtree from the print.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Buttons and other TextView subclasses print too, each with its own simple name.
        if (view instanceof TextView)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++)
                print(((ViewGroup) view).getChildAt(n));
    }

    /** The devices that answer an SSDP search for all, each with its LOCATION. */
    private static Set<String> search() throws Exception {
        // Keeps each distinct answer once, in arrival order.
        Set<String> answers = new LinkedHashSet<String>();
        // Asks root devices to answer within an MX of 1 second, sent to the SSDP multicast group.
        byte[] msg = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: upnp:rootdevice\r\n\r\n".getBytes();
        try (DatagramSocket sock = new DatagramSocket()) {
            // Two seconds of silence end the search: receive throws SocketTimeoutException, the
            // only way out of the loop.
            sock.setSoTimeout(2000);
            sock.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("239.255.255.250"), 1900));
            while (true) {
                // A reply longer than 2048 bytes is cut to that size.
                DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
                sock.receive(reply);
                String text = new String(reply.getData(), 0, reply.getLength());
                // Each pattern, case-insensitive and spanning lines, replaces the whole reply with
                // one header's value: a reply with "USN: u1" and "LOCATION: loc1" gives "u1 at
                // loc1". A reply without that header is left whole.
                answers.add(text.replaceAll("(?is).*\\bUSN: *(\\S+).*", "$1") + " at " + text.replaceAll("(?is).*\\bLOCATION: *(\\S+).*", "$1"));
            }
        } catch (SocketTimeoutException e) {
            return answers;
        }
    }
}
