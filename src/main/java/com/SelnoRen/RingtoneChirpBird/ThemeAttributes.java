/*
 * Reads colours and resource ids from a context's theme. resolveStyle wraps a context in a style,
 * so the colour getters called on the wrapped context read that style's attributes instead.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours from the theme: the toolbar theme's text colours tint the music controls.
 */
public class ThemeAttributes {
	/**
	 * The resource a theme attribute points at, or 0.
	 */
	public static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so resourceId is the final resource; an attribute the
		// theme does not define gives 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context resolveStyle(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	public static int getForegroundColor(Context themed) {
		return getTextColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
	}

	public static int getInactiveStyleColor(Context themed, int activeColor) {
		return getTextColor(themed, android.R.attr.textColorSecondary, activeColor);
	}

	private static int getTextColor(Context themed, int attr, int defaultColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
		// The default applies when the theme lacks the attribute. recycle returns the array to the
		// system pool, so the array must not be read afterwards.
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}

	public static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		// A direct colour value has resourceId 0 and holds the colour in data.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}
}
