/*
 * Checks the span count that a ColumnGridLayoutManager built with 3 spans settles on. A
 * RecyclerView is laid out in a bare activity and then detached and reattached twice. A 1920 by
 * 1080 dp landscape screen must give 5 and a portrait one 3, with the count unchanged by
 * reattaching.
 */
package com.fennorex.vefaserifova.music;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	// The span count after the first layout, and after the view is detached and attached again twice
	private static int[] spanCountsAfterLayoutAndReattach()
	{
		final Activity activity = Robolectric.setupActivity(Activity.class);
		final RecyclerView recyclerView = new RecyclerView(activity);
		final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
		recyclerView.setLayoutManager(layoutManager);
		activity.setContentView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		final int first = layoutManager.getSpanCount();
		for (int i = 0; i < 2; i++)
		{
			// Replacing the content view detaches the RecyclerView, and setting it back reattaches
			// it so that it is laid out again.
			activity.setContentView(new View(activity));
			activity.setContentView(recyclerView);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return new int[] { first, layoutManager.getSpanCount() };
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
	public void landscapeTakesTheSpanCountNearestThePortraitColumnWidth()
	{
		// The expected 5 matches 1920 dp divided by 360 dp columns, the width 3 spans give on the
		// 1080 dp portrait width, which is about 5.3.
		assertArrayEquals(new int[] { 5, 5 }, spanCountsAfterLayoutAndReattach());
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
	public void portraitKeepsTheSpanCount()
	{
		assertArrayEquals(new int[] { 3, 3 }, spanCountsAfterLayoutAndReattach());
	}
}
