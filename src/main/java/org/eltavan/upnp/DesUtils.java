/*
 * Media kinds by file name. The extension lists are lower case with the leading dot; CheckMediaType
 * tries video, music and photo in that order, as DMUAction.getContentType does, and gives the media
 * type that DMRService chooses a player screen by.
 */
package org.eltavan.upnp;

public class DesUtils {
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
}
