package com.fennorex.vefaserifova.music;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	private static int spanCountAfterLayout()
	{
		final Activity activity = Robolectric.setupActivity(Activity.class);
		final RecyclerView recyclerView = new RecyclerView(activity);
		final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
		recyclerView.setLayoutManager(layoutManager);
		activity.setContentView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		return layoutManager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
	public void landscapeTakesTheSpanCountNearestThePortraitColumnWidth()
	{
		assertEquals(5, spanCountAfterLayout());
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
	public void portraitKeepsTheSpanCount()
	{
		assertEquals(3, spanCountAfterLayout());
	}
}
