package com.hpplay.happyplay;

/**
 * A sender device (X-Apple-Device-ID) and whether it has given the AirPlay password.
 */
final class DeviceAuth {
    String id;
    boolean authorized;
}
