/*
 * Keeps one shared record of the device's network link: whether it is connected, whether over
 * ethernet, a hotspot or Wi-Fi, and its IPv4 address and MAC text. getInstance stores the first
 * context it gets and then creates the instance. The constructor reads the Wi-Fi service from that
 * context and takes a first reading, so the context must be set before construction.
 * updateNetworkState chooses one path per call and rewrites ipAddress, networkType and connected;
 * the getters only return what the last call left. getIpBytes and getMacBytes turn the stored text
 * into bytes, with fallbacks when it is empty.
 */
package com.hpplay.happyplay;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.conn.util.InetAddressUtils;

public final class NetworkStatus {
    private static NetworkStatus instance;
    private static Context context;
    private static final Lock lock = new ReentrantLock();
    private WifiInfo wifiInfo;
    private String macAddress;
    private String ipAddress;
    private boolean connected;
    private String networkType;
    private boolean useEthernet;
    private WifiManager wifiManager;
    private boolean started = false;

    /**
     * Only the first non-null context is kept and later ones are ignored. The lock guards only the
     * creation of the instance, so concurrent first callers still share one object.
     */
    public static NetworkStatus getInstance(Context ctx) {
        if (context == null) {
            context = ctx;
        }
        lock.lock();
        if (instance == null) {
            instance = new NetworkStatus();
        }
        lock.unlock();
        return instance;
    }

    public NetworkStatus() {
        macAddress = null;
        ipAddress = "";
        connected = false;
        networkType = "";
        useEthernet = false;
        wifiManager = (WifiManager) context.getSystemService("wifi");
        updateNetworkState();
    }

    /**
     * Scans every address of every interface and keeps the text of the last non-loopback IPv4 one,
     * so when several interfaces have one, the one listed last wins. Gives "" when none is found
     * or the scan throws.
     */
    private static String getLocalIpAddress() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (!addr.isLoopbackAddress() && InetAddressUtils.isIPv4Address(addr.getHostAddress())) {
                        ip = addr.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
        } catch (NullPointerException e) {
        }
        return ip;
    }

    /**
     * Walks the interfaces in the same order as getLocalIpAddress and takes the hardware address
     * of the interface holding the last matching address, so both describe the same interface.
     */
    private String fetchMacAddress() {
        byte[] mac = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (!addr.isLoopbackAddress() && InetAddressUtils.isIPv4Address(addr.getHostAddress())) {
                        mac = iface.getHardwareAddress();
                    }
                }
            }
        } catch (SocketException e) {
        } catch (NullPointerException e) {
        }
        // Formats each byte as two upper-case hex digits joined by colons; %02X on a Byte prints
        // its unsigned value, so {0x0A, -1} gives "0A:FF". No match, or a null hardware address on
        // the last match, gives "".
        if (mac != null) {
            String result = "";
            for (int i = 0; i < mac.length; i++) {
                if (!result.equals("")) {
                    result = String.valueOf(result) + ":";
                }
                result = String.valueOf(result) + String.format("%02X", Byte.valueOf(mac[i]));
            }
            return result;
        }
        return "";
    }

    // Reads the hidden hotspot state via reflection; 14 when it cannot be read
    public static int getApState(WifiManager wifi) {
        // First checks that reflection on the manager is permitted; a SecurityException there, or
        // any failure of the reflected call, gives 14.
        try {
            wifi.getClass().getDeclaredMethods();
        } catch (SecurityException e) {
            return 14;
        }
        try {
            return ((Integer) wifi.getClass().getMethod("getWifiApState", new Class[0]).invoke(wifi, new Object[0])).intValue();
        } catch (Exception e) {
            return 14;
        }
    }

    public final void setUseEthernet(boolean useEthernet) {
        this.useEthernet = useEthernet;
    }

    /**
     * Returns the new connected value. Each path treats an empty or loopback address as no link; a
     * failure clears ipAddress, networkType and connected but leaves macAddress as last read.
     */
    public final boolean updateNetworkState() {
        if (this.useEthernet) {
            // Once setUseEthernet(true) is called, ethernet is checked before hotspot and Wi-Fi,
            // and the address comes from the interface scan.
            this.ipAddress = getLocalIpAddress();
            this.macAddress = fetchMacAddress();
            if (this.ipAddress.equals("") || this.ipAddress.equals("127.0.0.1")) {
                this.networkType = "";
                this.ipAddress = "";
                this.connected = false;
                return false;
            }
            this.macAddress.toUpperCase().replace(":", "");
            this.networkType = "ETHERNET";
            this.connected = true;
            return true;
        }
        this.wifiManager = (WifiManager) context.getSystemService("wifi");
        int state = getApState(this.wifiManager);
        boolean inHotspotMode = false;
        // 12 and 13: hotspot enabling or enabled
        if (12 == state || 13 == state) {
            inHotspotMode = true;
        }
        if (inHotspotMode) {
            // In hotspot mode the address also comes from the interface scan, not from WifiInfo.
            this.ipAddress = getLocalIpAddress();
            this.macAddress = fetchMacAddress();
            if (this.ipAddress.equals("") || this.ipAddress.equals("127.0.0.1")) {
                this.networkType = "";
                this.ipAddress = "";
                this.connected = false;
                return false;
            }
            this.macAddress.toUpperCase().replace(":", "");
            this.networkType = "AP";
            this.connected = true;
            return true;
        } else if (this.wifiManager.getWifiState() == 3) {
            this.wifiInfo = this.wifiManager.getConnectionInfo();
            int ip = this.wifiInfo.getIpAddress();
            if (ip == 0) {
                this.ipAddress = "127.0.0.1";
            } else {
                this.ipAddress = String.valueOf(ip & 255) + "." + ((ip >> 8) & 255) + "." + ((ip >> 16) & 255) + "." + (ip >>> 24);
            }
            this.macAddress = this.wifiInfo.getMacAddress();
            if (this.ipAddress.equals("") || this.ipAddress.equals("127.0.0.1")) {
                this.networkType = "";
                this.ipAddress = "";
                this.connected = false;
                return false;
            } else if (this.macAddress == null) {
                this.networkType = "";
                this.ipAddress = "";
                this.connected = false;
                return false;
            } else {
                this.macAddress.toUpperCase().replace(":", "");
                this.networkType = "WIFI";
                this.connected = true;
                return true;
            }
        } else {
            this.ipAddress = "";
            this.networkType = "";
            this.connected = false;
            return false;
        }
    }

    public final String getNetworkType() {
        return this.networkType;
    }

    public final String getMacAddress() {
        // Fetched from the interface scan when no reading has set it. fetchMacAddress gives ""
        // rather than null, so toUpperCase always has a string.
        if (this.macAddress == null) {
            this.macAddress = fetchMacAddress();
        }
        return this.macAddress.toUpperCase();
    }

    public final String getIpAddress() {
        return this.ipAddress;
    }

    public final byte[] getIpBytes() {
        if (this.ipAddress == null || this.ipAddress.equals("")) {
            byte[] ipv4 = new byte[4];
            ipv4[0] = Byte.MAX_VALUE;
            ipv4[3] = 1;
            return ipv4;
        }
        // One byte per dotted part. Parts above 127 wrap to negative bytes, so "192" becomes -64.
        String[] octets = this.ipAddress.split("\\.");
        byte[] ipBytes = new byte[octets.length];
        int i = 0;
        for (String octet : octets) {
            ipBytes[i] = (byte) Integer.valueOf(octet).intValue();
            i++;
        }
        return ipBytes;
    }

    public final boolean isStarted() {
        return this.started;
    }

    // Called once by the daemon when its server first starts; reads the network state afresh.
    public final void start() {
        this.started = true;
        updateNetworkState();
    }

    public final boolean isConnected() {
        return this.connected;
    }

    public final byte[] getMacBytes() {
        // An empty or missing MAC is fetched again, and if it is still empty it becomes six zero
        // bytes.
        if (this.macAddress == null || this.macAddress.equals("")) {
            this.macAddress = fetchMacAddress();
            if (this.macAddress.equals("")) {
                this.macAddress = "00:00:00:00:00:00";
            }
        }
        String[] parts = this.macAddress.split(":");
        byte[] macBytes = new byte[parts.length];
        int i = 0;
        for (String part : parts) {
            // Each part is parsed as hex and narrowed to a byte, so "FF" gives -1. The array
            // length follows the number of colon-separated parts.
            macBytes[i] = Integer.valueOf(part, 16).byteValue();
            i++;
        }
        return macBytes;
    }
}
