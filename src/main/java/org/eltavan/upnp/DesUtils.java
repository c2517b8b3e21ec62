/*
 * Media kinds by file name. The extension lists are lower case with the leading dot; CheckMediaType
 * tries video, music and photo in that order, as DMUAction.getContentType does, and gives the media
 * type that DMRService chooses a player screen by. Also what the media center asks of the box: whether
 * its chip is an Amlogic one, and where a storage that a mount event names is browsed.
 */
package org.eltavan.upnp;

import android.os.Build;

public class DesUtils {
	/** Mount points of the /mnt layout (before Android 4.2) and where the screens browse them from 4.2 on. */
	private static final String[][] JB_PATHS = {
		{"/mnt/sdcard/external_sdcard", "/storage/external_storage/sdcard1"},
		{"/mnt/sdcard", "/storage/sdcard0"},
		{"/mnt", "/storage/external_storage"}};

	public static String[] video_extensions = {".mp4", ".m4v", ".mkv", ".avi", ".ts", ".mpg", ".mpeg", ".mov",
		".wmv", ".flv", ".3gp", ".webm", ".rmvb", ".rm", ".vob"};
	public static String[] music_extensions = {".mp3", ".wav", ".aiff", ".au", ".midi", ".mid", ".wma", ".ogg",
		".aac", ".ape", ".m4a", ".flac", ".mka"};
	public static String[] photo_extensions = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif", ".tiff"};

	/** "video/*", "audio/*" or "image/*" by the file's extension, null for any other file. */
	public static String CheckMediaType(String file) {
		String name = file.toLowerCase();
		for (String ext : video_extensions)
			if (name.endsWith(ext))
				return "video/*";
		for (String ext : music_extensions)
			if (name.endsWith(ext))
				return "audio/*";
		for (String ext : photo_extensions)
			if (name.endsWith(ext))
				return "image/*";
		return null;
	}

	/** Whether the box runs on an Amlogic chip, by the hardware name the platform reports ("amlogic", "meson8", ...). */
	public static boolean isAmlogicChip() {
		String hardware = Build.HARDWARE.toLowerCase();
		return hardware.contains("amlogic") || hardware.startsWith("meson");
	}

	/**
	 * The path under which the screens browse a storage that a mount event names. From Android 4.2
	 * (JB) storage is browsed under /storage, while a mount event may name its /mnt mount point, e.g.
	 * /mnt/sda1 for /storage/external_storage/sda1. Other paths stay as they are.
	 */
	public static String pathTransferForJB(String path) {
		if (Build.VERSION.SDK_INT >= 17)
			for (String[] paths : JB_PATHS)
				if (path.equals(paths[0]) || path.startsWith(paths[0] + "/"))
					return paths[1] + path.substring(paths[0].length());
		return path;
	}
}
