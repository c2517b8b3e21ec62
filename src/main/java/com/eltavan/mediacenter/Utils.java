/*
 * What the screens ask of the platform: isMbx tells an MBX set-top box, whose model name says so,
 * where the screens show their remote-control key guide.
 */
package com.eltavan.mediacenter;

import android.os.Build;

public class Utils {
	public static boolean isMbx() {
		return Build.MODEL.toLowerCase().contains("mbx");
	}
}
