/*
 * A plain record of a published service's fields, with a helper that tags the device by its CPU
 * count.
 */
package com.hpplay.happyplay;

import com.hpplay.cpu.CpuDirectoryFilter;

import java.io.File;

public class ServiceProfile {
    public int serviceId;
    public String name;
    public String type;
    public String domain;
    public short port;
    public short flags;
    public byte[] txtRecord;

    public static String getCpuTag() {
        // Counts of 1, 2, 4 and 8 give A, D, Q and O; any other count, such as 6, gives N.
        return getCpuCount() == 1 ? "A" : getCpuCount() == 2 ? "D" : getCpuCount() == 4 ? "Q" : getCpuCount() == 8 ? "O" : "N";
    }

    /**
     * A directory that cannot be listed, or any exception, counts as one CPU.
     */
    private static int getCpuCount() {
        try {
            File[] files = new File("/sys/devices/system/cpu/").listFiles(new CpuDirectoryFilter());
            if (files != null) {
                return files.length;
            }
            return 1;
        } catch (Exception e) {
            return 1;
        }
    }

    public ServiceProfile() {
    }
}
