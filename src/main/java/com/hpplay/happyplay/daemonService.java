/*
 * Runs a long-lived Android service that starts the native JDNS and SJDNS libraries and uses them
 * to run a media receiver server and its Bonjour advertisements. onCreate sets up statistics
 * reporting and loads the native layer, broadcasting a not-supported intent if loading fails, and
 * continues only when the app runs with a uid of 1000 or less. The DaemonHandler and
 * DaemonReceiver it creates call back into the static helpers here to set flags and to start or
 * stop the server. startServer and stopServer share one lock and the running flag, and stopBonjour
 * does the slow teardown of published services. Static helpers read /proc/net files and network
 * interfaces to find local, gateway and MAC addresses.
 */
package com.hpplay.happyplay;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.hpplay.cpu.CpuProfile;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.util.EncodingUtils;

public class daemonService extends Service {
    String cacheDir;
    private Context appContext;
    String dataDir;
    /**
     * Stays -1 until onCreate reads it from the native layer; start and stop pass it to the native
     * layer as a decimal string.
     */
    int serviceId = -1;
    WifiManager wifiManager = null;
    IntentFilter intentFilter = null;
    JDNS jdns;
    SJDNS sjdns;
    SharedPreferences prefs;
    /**
     * Held across the whole start or stop sequence so a server start and a server stop never
     * overlap.
     */
    final Lock lock = new ReentrantLock();
    private HttpFileHandler worker = null;
    WifiManager.MulticastLock multicastLock;
    int counter = 0;
    boolean destroyed = false;
    boolean running = false;
    boolean airplayStarted = false;
    boolean dlnaStarted = false;
    boolean paused = false;
    boolean ready = false;
    String serverName;
    SessionState state = null;
    String localIp;
    /**
     * Both buffers are checked for null in stopBonjour before the final native teardown calls are
     * made.
     */
    byte[] recvBuffer = new byte[2048];
    byte[] sendBuffer = new byte[2048];
    int bufferOffset = 0;
    int bufferLength = 0;
    private Thread bonjourThread = null;
    boolean bonjourRunning = false;
    private boolean registering = false;
    boolean bonjourSleeping = false;
    boolean serverEnabled = false;
    boolean dnsEnabled = false;
    boolean multicastEnabled = false;
    int lastState = -1;
    NetworkStatus netHelper;
    int retryCount = 0;
    boolean wifiChanged = false;
    boolean stopRequested = false;
    private boolean ipChanged = false;
    boolean receiverRegistered = false;
    /**
     * Built with this service when the field is initialised, so the receiver and the handler can
     * reach the service's fields before onCreate runs.
     */
    BroadcastReceiver connectivityReceiver = new DaemonReceiver(this);
    Handler handler = new DaemonHandler(this);

    // Always false in this build.
    static boolean isFeatureEnabled(daemonService service) {
        return false;
    }

    /**
     * Registers the receiver once: the flag is set before registration, so a second call does
     * nothing, and onDestroy clears the flag when it unregisters.
     */
    static void registerReceivers(daemonService service) {
        if (!service.receiverRegistered) {
            service.receiverRegistered = true;
            service.intentFilter = new IntentFilter();
            service.intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            service.intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            service.intentFilter.addAction("com.hpplaysdk.jmdns.STOP");
            service.intentFilter.addAction("com.hpplaysdk.jmdns.START");
            service.intentFilter.addAction("com.hpplaysdk.happyplay.DLNA_RENDER_START");
            service.intentFilter.addAction("com.hpplaysdk.happyplay.DLNA_RENDER_STOP");
            service.intentFilter.addAction("com.hpplaysdk.devicename.CHANGED");
            service.intentFilter.addAction("com.hpplaysdk.DETECT_SERVER");
            service.intentFilter.addAction("com.hpplaysdk.SERVER_OFFLINE");
            service.intentFilter.addAction("com.hpplaysdk.WIFI_DISABLE");
            service.intentFilter.addAction("com.hpplaysdk.LOW_MEMORY");
            service.intentFilter.addAction("com.hpplaysdk.jmdns.REPUBLSH");
            service.intentFilter.addAction("com.hpplaysdk.jmdns.REOVE");
            service.intentFilter.addAction("com.hpplaysdk.happyplay.aw.REQEUST_STATUS");
            service.registerReceiver(service.connectivityReceiver, service.intentFilter);
        }
    }

    // Writes a length-prefixed key/value entry at offset and returns the offset after it.
    static int writeTxtRecordEntry(daemonService service, byte[] buffer, String key, String value, int offset) {
        // The length prefix is the character count of key plus value stored in a single byte, so
        // only the low 8 bits are kept. For example, key "a=" and value "1" write 3, then the
        // bytes a, =, 1, and return offset + 4. The buffer must have room for all of them or
        // System.arraycopy throws.
        buffer[offset] = (byte) (key.length() + value.length());
        int position = offset + 1;
        byte[] keyBytes = EncodingUtils.getAsciiBytes(key);
        System.arraycopy(keyBytes, 0, buffer, position, keyBytes.length);
        position += keyBytes.length;
        byte[] valueBytes = EncodingUtils.getAsciiBytes(value);
        System.arraycopy(valueBytes, 0, buffer, position, valueBytes.length);
        return position + valueBytes.length;
    }

    /**
     * Compares each saved network's SSID with the given name wrapped in double quotes, the form in
     * which WifiManager stores SSIDs, and returns the first match or null when none matches.
     */
    private static WifiConfiguration findConfiguration(WifiManager wifiManager, String ssid)
    {
        WifiConfiguration wifiConfiguration;
        // the list is null while Wi-Fi is off: no saved network matches then
        if (wifiManager.getConfiguredNetworks() == null)
        {
            return null;
        }
        Iterator<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks().iterator();
        do
        {
            if (!configuredNetworks.hasNext())
            {
                wifiConfiguration = null;
                break;
            }
        } while (!(wifiConfiguration = configuredNetworks.next()).SSID.equals("\"" + ssid + "\""));
        return wifiConfiguration;
    }

    private static String ipToString(long ip)
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ip & 255).append(".");
        stringBuilder.append((ip >> 8) & 255).append(".");
        stringBuilder.append((ip >> 16) & 255).append(".");
        stringBuilder.append((ip >> 24) & 255);
        return stringBuilder.toString();
    }

    /**
     * Looks up the hardware address for an IPv4 address in the kernel ARP table. It returns null
     * for null input, when no row matches, or when the fourth column is not six colon-separated
     * pairs.
     */
    public static String getMacFromArp(String s)
    {
        BufferedReader bufferedReader = null;
        try
        {
            if (s != null)
            {
                bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
                do
                {
                    String line = bufferedReader.readLine();
                    if (line == null)
                    {
                        break;
                    }
                    // ARP table columns are separated by runs of spaces: column 0 is the IP
                    // address and column 3 is the hardware address.
                    String[] strArr = line.split(" +");
                    if (strArr != null && strArr.length >= 4 && s.equals(strArr[0]))
                    {
                        bufferedReader.close();
                        s = strArr[3];
                        if (!s.matches("..:..:..:..:..:.."))
                        {
                            try
                            {
                                bufferedReader.close();
                                return null;
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                                return null;
                            }
                        } else
                        {
                            try
                            {
                                bufferedReader.close();
                                return s;
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                                return s;
                            }
                        }
                    }
                } while (true);
                try
                {
                    bufferedReader.close();
                    return null;
                } catch (IOException e)
                {
                    e.printStackTrace();
                    return null;
                }
            } else
            {
                return null;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                } catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
            return null;
        } finally
        {
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Finds the default-route gateway for a named interface in the kernel routing table and
     * returns it in dotted form. It returns null when the name is null, no row matches, or reading
     * fails.
     */
    public static String getGatewayAddress(String interfaceName)
    {
        BufferedReader bufferedReader = null;
        try
        {
            if (interfaceName != null)
            {
                bufferedReader = new BufferedReader(new FileReader("/proc/net/route"));
                while (true)
                {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null)
                    {
                        break;
                    }
                    String[] split = readLine.split("\t");
                    if (split.length >= 3)
                    {
                        // A default route has destination 00000000. Its gateway field is eight hex
                        // digits, so "0101A8C0" parses to 0x0101A8C0 and prints as 192.168.1.1.
                        if (split != null && split.length >= 7 && interfaceName.equals(split[0]) && split[1].equals("00000000"))
                        {
                            String gateway = split[2];
                            if (gateway.length() == 8)
                            {
                                try
                                {
                                    bufferedReader.close();
                                    return ipToString(Long.parseLong(gateway, 16));
                                } catch (NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else
                    {
                        // Handles rows with no tab separators by taking the eight hex characters
                        // after the interface name and the zero destination.
                        if (split[0].startsWith(interfaceName + "00000000"))
                        {
                            String gateway = split[0].substring(interfaceName.length() + 8, interfaceName.length() + 16);
                            if (gateway.length() == 8)
                            {
                                try
                                {
                                    bufferedReader.close();
                                    return ipToString(Long.parseLong(gateway, 16));
                                } catch (NumberFormatException e2)
                                {
                                }
                            }
                        }
                    }
                }
                try
                {
                    bufferedReader.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                } catch (IOException e2)
                {
                    e2.printStackTrace();

                }
            }
        } finally
        {
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                } catch (IOException e)
                {
                    e.printStackTrace();

                }
            }
        }
        return null;
    }


    /**
     * Scans every interface and keeps the last non-loopback IPv4 address it sees. It returns an
     * empty string when there is none or when the enumeration throws.
     */
    static String getLocalIpAddress() {
        String name = "";
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface intf = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = intf.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        name = inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        } catch (NullPointerException ex) {
        }
        return name;
    }

    /**
     * Binding is not supported; clients control the service through broadcasts and startService
     * only.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the manifest meta-data value for key as a string, or "allcast" when there is no
     * meta-data bundle, the key is absent, or the package lookup fails.
     */
    final String getMetaData(String key) {
        String channel;
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        packageManager = this.getPackageManager();
        channel = "allcast";
        try {
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            if (applicationInfo != null) {
                if (applicationInfo.metaData != null) {
                    Object cha = applicationInfo.metaData.get(key);
                    if (cha == null) {
                        channel = "allcast";
                    } else {
                        channel = cha.toString();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return channel;
    }

    static void setOptionalFlag(daemonService service, boolean enabled) {
    }

    /**
     * Clears running before taking the lock, so a second call returns at once. Each part is
     * stopped only if its start flag is set, and stopBonjour runs while the lock is held, so this
     * call blocks for as long as that teardown sleeps.
     */
    final void stopServer() {
        if (this.running) {
            Logger.log("Daemon", "Stopping server");
            this.running = false;
            this.lock.lock();
            if (this.dlnaStarted) {
                this.jdns.stopDLNA_DMRService();
                this.dlnaStarted = false;
            }
            if (this.airplayStarted) {
                this.jdns.stopMainService(String.valueOf(this.serviceId));
                stopBonjour();
                this.airplayStarted = false;
            }
            this.lock.unlock();
            Logger.log("Daemon", "Stopped server");
        }
    }

    /**
     * Returns -1 if the package cannot be found, and onCreate then treats -1 as passing its uid
     * check.
     */
    private int getAppUid() {
        int uid = -1;
        try {
            uid = getPackageManager().getApplicationInfo(this.appContext.getPackageName(), 1).uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return uid;
    }

    /**
     * Does nothing unless the server is enabled and not already running, and running is set before
     * the lock is taken.
     */
    static void startServer(daemonService service) {
        if (service.serverEnabled && !service.running) {
            Logger.log("Daemon", "Starting server");
            service.running = true;
            service.lock.lock();
            String channel = service.getMetaData("InstallChannel");
            (channel != null ? channel : "allcast").equalsIgnoreCase("m202");
            // DLNA starts only if the preference is set, since it defaults to false. The
            // preference below defaults to true, so the main service and Bonjour start unless it
            // is turned off.
            if (service.prefs.getBoolean("happyplay_is_enable_dlna", false)) {
                service.jdns.startDLNA_DMRService();
                service.dlnaStarted = true;
            }
            if (service.prefs.getBoolean("happyplay_is_enable_airplay", true)) {
                // Both stop flags in the shared state are reset before the main service starts, so
                // a previous stop does not carry over into this run.
                service.state.hasAudio = false;
                service.state.hasVideo = false;
                service.jdns.startMainService(String.valueOf(service.serviceId));
                service.startBonjour();
                service.airplayStarted = true;
            }
            service.lock.unlock();
            Logger.log("Daemon", "Started server");
        }
    }

    /**
     * The boolean argument is ignored; this and the next two helpers only ever set their flag to
     * true.
     */
    static void requestStop(daemonService service, boolean value) {
        service.stopRequested = true;
    }

    static void markWifiChanged(daemonService service, boolean value) {
        service.wifiChanged = true;
    }

    static void markReady(daemonService service, boolean value) {
        service.ready = true;
    }

    static String readLocalIpAddress(daemonService service) {
        return getLocalIpAddress();
    }

    // Always false in this build.
    static boolean isExtendedFeatureEnabled(daemonService service) {
        return false;
    }

    /**
     * Builds a WPA-PSK configuration for the SSID and first removes any saved network with the
     * same quoted SSID. The type argument is not read.
     */
    public final WifiConfiguration createWifiConfiguration(WifiManager wifiManager, String ssid, String psd, int type) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.allowedAuthAlgorithms.clear();
        configuration.allowedGroupCiphers.clear();
        configuration.allowedKeyManagement.clear();
        configuration.allowedPairwiseCiphers.clear();
        configuration.allowedProtocols.clear();
        configuration.SSID = "\"" + ssid + "\"";
        WifiConfiguration tempConfiguration = findConfiguration(wifiManager, ssid);
        if (tempConfiguration != null) {
            wifiManager.removeNetwork(tempConfiguration.networkId);
        }

        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int keylen = psd.length();
        String regex = "[0-9A-Fa-f]{64}";
        // The key is stored unquoted only when it is a raw key of 64 hex digits; otherwise it is
        // wrapped in double quotes, the form WifiConfiguration expects for a passphrase.
        if (keylen == 64 && psd.matches(regex)) {
            configuration.preSharedKey = psd;
        } else {
            configuration.preSharedKey = '"' + psd + '"';
        }
        return configuration;
    }


    /**
     * Runs only while bonjourRunning is set, and clears it first so repeat calls skip the work. It
     * blocks the calling thread with fixed sleeps: up to 200 ms, plus 500 ms for each of the 10
     * busy slots, plus 2000 ms on the SJDNS path, or 1000 ms plus another 1000 ms when finished is
     * set on the JDNS path, which adds up to about 7.2 s at most.
     */
    public final void stopBonjour()
    {
        Logger.log("Daemon", "Stopping Bonjour");

        if (this.bonjourRunning) {
            this.bonjourRunning = false;
            while (this.handler.hasMessages(36)) {
                this.handler.removeMessages(36);
            }
            if (this.bonjourSleeping) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            // Pending message 36 is removed again after the pause, so one posted while the
            // publisher was still waking is also dropped.
            while (this.handler.hasMessages(36)) {
                this.handler.removeMessages(36);
            }
            for (int i = 0; i < 10; i++) {
                // state.useClientBonjour decides which native library owns the published slots: SJDNS
                // when it is false, JDNS when it is true.
                if (this.state.channelBusy[i]) {
                    if (!this.state.useClientBonjour) {
                        this.sjdns.RemoveService(i);
                        Logger.log("Daemon", "Stopped Index " + i);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e2) {
                        }
                    } else {
                        this.jdns.RemoveService(i);
                        Logger.log("Daemon", "Stopped Index " + i);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e3) {
                        }
                    }
                }
            }
            if (!this.state.useClientBonjour) {
                if (!(this.recvBuffer == null || this.sendBuffer == null)) {
                    Logger.log("Daemon", "Stopped 1");
                    this.sjdns.SetFun4();
                    Logger.log("Daemon", "Stopped 2");
                    this.sjdns.SetFun6();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e4) {
                    }
                }
            } else {
                if (!(this.recvBuffer == null || this.sendBuffer == null)) {
                    Logger.log("Daemon", "Stopped 1");
                    this.jdns.SetFun41();
                    Logger.log("Daemon", "Stopped 2");
                    this.jdns.SetFun61();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e5) {
                    }
                }
                if (this.state.finished) {
                    this.jdns.setFun201();
                    this.state.finished = false;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e6) {
                    }
                }
            }
            Logger.log("Daemon", "Stopped Done");
            this.bonjourRunning = false;
        }
    }

    /**
     * Starts a new publisher thread on every call; the previous thread reference is overwritten
     * and is not joined.
     */
    public final void startBonjour() {
        this.bonjourThread = new BonjourPublishThread(this);
        this.bonjourThread.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.log("Daemon", "AllCast Daemon Starting ...");

        appContext = getApplicationContext();
        cacheDir = getCacheDir().getAbsolutePath();

        Logger.log("Daemon", "isDebugMode:false");

        boolean startStateServiceSuccess = false;
        // Statistics reporting is configured and started before anything else, so the
        // not-supported paths below are still recorded.
        StatConfig.setAppKey("YOUR_MTA_APP_KEY");
        StatConfig.setInstallChannel("NOVA-SDK-1.0.9.6");
        StatConfig.setDebugEnable(false);
        StatConfig.setAutoExceptionCaught(true);
        StatConfig.setReportEventsByOrder(false);
        StatConfig.setNumEventsCachedInMemory(30);
        StatConfig.setFlushDBSpaceMS(10 * 1000);
        StatService.flushDataToDB(getApplicationContext());
        StatConfig.setSendPeriodMinutes(1);
        StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);
        try {
            startStateServiceSuccess = StatService.startStatService(appContext, "YOUR_MTA_APP_KEY", "2.0.0");
        } catch (MtaSDkException e) {
            e.printStackTrace();
        }

        if (startStateServiceSuccess) {
            Logger.log("Daemon", "Stat on");
        } else {
            Logger.log("Daemon", "Stat off");
        }


        this.jdns = JDNS.getInstance(this);
        // If the native layer cannot load, the service announces it, stops itself and returns
        // early, leaving sjdns, state, prefs and handler work unset.
        if (this.jdns == null) {
            sendBroadcast(new Intent("com.hpplaysdk.happyplay.NOT_SUPPORT"));
            stopSelf();
            Logger.log("Daemon", "Load so file failed, Not support device...");
            return;
        }
        try {

            this.serviceId = this.jdns.getFun1();

        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            sendBroadcast(new Intent("com.hpplaysdk.happyplay.NOT_SUPPORT"));
            stopSelf();
            Logger.log("Daemon", "Not Support Device...");
            return;
        }

        this.sjdns = SJDNS.getInstance(this);
        this.dataDir = getFilesDir().getPath();
        this.dataDir.endsWith("/files/");
        // Drops everything from "/files" onward, so "/data/data/pkg/files" becomes
        // "/data/data/pkg".
        this.dataDir = this.dataDir.substring(0, this.dataDir.indexOf("/files"));

        String cpuLevel = CpuProfile.getCpuLevel();
        // Only the first byte of the CPU level string is passed to both native libraries.
        byte cpuLevelByte = cpuLevel.getBytes()[0];
        this.jdns.setFun26(cpuLevelByte);
        this.sjdns.setFun26(cpuLevelByte);

        this.state = SessionState.getInstance();
        this.state.dataDir = this.dataDir;
        // The file worker's port: mainServer hands the player http://127.0.0.1:<fileServerPort>/local.m3u8.
        this.state.fileServerPort = 54321;
        this.state.appContext = getApplicationContext();
        new CpuProfile();
        // Server setup goes ahead only for a uid of 1000 or less, which is Android's system uid;
        // otherwise the service stops and logs the requirement.
        if (getAppUid() <= 1000) {
            try {
                this.worker = new HttpFileHandler(this);
                this.worker.start();
            } catch (Exception e8) {
                e8.printStackTrace();
                this.worker = null;
            }
            this.jdns.getGMTTime();
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
            this.wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            getSystemService(CONNECTIVITY_SERVICE);
            this.netHelper = NetworkStatus.getInstance(this);
            // Schedules message 20 for 100 ms later, after prefs, wifiManager and netHelper are
            // set; onDestroy removes it if it is still pending.
            this.handler.sendEmptyMessageDelayed(20, 100);


            Properties properties = new Properties();
            properties.setProperty("type", cpuLevel);
            StatService.trackCustomKVEvent(appContext, "cpu", properties);

            Properties properties2 = new Properties();
            properties2.setProperty("version", "NOVA-SDK-1.1.0.2");
            StatService.trackCustomKVEvent(appContext, "jar", properties2);
        } else {
            stopSelf();
            Logger.log("Daemon", "android.uid.system required!");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages 20, 21, 25 and 36 are removed before teardown so none of them runs
        // against a destroyed service.
        if (this.handler.hasMessages(20)) {
            this.handler.removeMessages(20);
        }
        if (this.handler.hasMessages(21)) {
            this.handler.removeMessages(21);
        }
        if (this.handler.hasMessages(25)) {
            this.handler.removeMessages(25);
        }
        while (this.handler.hasMessages(36)) {
            this.handler.removeMessages(36);
        }
        if (this.worker != null) {
            this.worker.stop();
            this.worker = null;
        }
        if (this.intentFilter != null) {
            // The receiver is unregistered only if registerReceivers ran, since unregistering a
            // receiver that was never registered throws.
            if (this.receiverRegistered) {
                this.receiverRegistered = false;
                unregisterReceiver(this.connectivityReceiver);
            }
            this.intentFilter = null;
        }
        // destroyed is set before stopServer runs, so other code can see the service is going away
        // while the slow Bonjour teardown is in progress.
        this.destroyed = true;
        if (this.running) {
            stopServer();
        }
        if (this.multicastLock != null) {
            if (this.multicastLock.isHeld()) {
                this.multicastLock.release();
            }
            this.multicastLock = null;
        }
        Logger.log("Daemon", "AllCast Daemon Destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: the system does not recreate the service after killing it unless
        // another start command arrives.
        return START_NOT_STICKY;
    }


}
