/*
 * Reports how many CPU entries the kernel lists under /sys/devices/system/cpu/ as one letter;
 * countCpus does the counting and getCpuLevel maps the count.
 */
package com.hpplay.cpu;

import java.io.File;

public class CpuProfile {
    // One-letter code for the number of CPU entries: 1, 2, 4, 8 or anything else.
    public static String getCpuLevel() {
        int cpus = countCpus();
        if (cpus == 1) {
            return "A";
        }
        if (cpus == 2) {
            return "D";
        }
        if (cpus == 4) {
            return "Q";
        }
        if (cpus == 8) {
            return "O";
        }
        // Any other count lands here, for example 3, 6, or 0 when the filter accepts no entry.
        return "N";
    }

    private static int countCpus() {
        int cores;
        try {
            // Counts entries that CpuDirectoryFilter accepts; a null listing or any exception
            // counts as 1, which getCpuLevel reports as "A".
            File[] files = new File("/sys/devices/system/cpu/").listFiles(new CpuDirectoryFilter());
            cores = files != null ? files.length : 1;
        } catch (Exception e) {
            cores = 1;
        }
        return cores;
    }
}
