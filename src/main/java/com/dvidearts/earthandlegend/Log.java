/*
 * Gives the billing code a debug logger that hands tag and message unchanged to Android's logcat.
 */
package com.dvidearts.earthandlegend;

/** The game's log: passes each line on to android.util.Log. */
public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
