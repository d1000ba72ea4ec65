/*
 * Two screen helpers read from the context's resources: the current orientation and the portrait
 * width.
 */
package com.fennorex.vefaserifova.music;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils
{
	private DisplayUtils() { }

	static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The display's width in pixels when held in portrait: the shorter side.
	 */
	static int getPortraitWidth(Context context)
	{
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A 1080 x 1920 display gives 1080 in either orientation, since the shorter side is taken.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
