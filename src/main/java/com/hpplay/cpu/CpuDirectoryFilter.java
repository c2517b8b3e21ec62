/*
 * Accepts the per-CPU entries of /sys/devices/system/cpu/ (cpu0, cpu1, ...), so that
 * CpuProfile.getCpuLevel and ServiceProfile.getCpuTag count the processors by listing that directory.
 */
package com.hpplay.cpu;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class CpuDirectoryFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return Pattern.matches("cpu[0-9]+", file.getName());
    }
}
