/*
 * Reads the per-application memory class, in megabytes, from the system ActivityManager.
 */
package com.pelsanex.bitmapfun;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Small helpers for the image loading classes.
 */
public class Utils {

	/**
	 * Returns the memory class of the device, in megabytes per application.
	 */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
}
