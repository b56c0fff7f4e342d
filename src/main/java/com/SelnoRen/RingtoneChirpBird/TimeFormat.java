/*
 * Turns a millisecond count into a clock string for playback times.
 */
package com.SelnoRen.RingtoneChirpBird;

import java.util.Locale;

public class TimeFormat {
	/**
	 * Formats milliseconds as m:ss, or h:mm:ss from one hour. A negative time shows as 0:00.
	 */
	public static String format(int millis) {
		// Example: 3725000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 s, shown as 1:02:05.
		int seconds = Math.max(0, millis) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
