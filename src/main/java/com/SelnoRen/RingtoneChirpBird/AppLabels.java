package com.SelnoRen.RingtoneChirpBird;

import android.content.Context;

/**
 * The app's label, used in share texts when no track is named.
 */
public class AppLabels {
	/**
	 * The resource id of the app's label; a screen reads it once and hands it back to getLabel.
	 */
	public static int getLabelRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getLabel(Context context, int labelRes) {
		return labelRes != 0 ? context.getString(labelRes) : context.getPackageManager()
				.getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
