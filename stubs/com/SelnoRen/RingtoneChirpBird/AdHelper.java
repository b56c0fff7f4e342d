package com.SelnoRen.RingtoneChirpBird;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the screens call it where an ad would load, and it shows no ad.
 */
public class AdHelper {
	public static void loadContentAd(Context context, LinearLayout layout) {
	}

	public static void refresh() {
	}
}
