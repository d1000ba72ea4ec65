/*
 * A grid layout manager that, once attached to a RecyclerView, swaps the requested span count for
 * one chosen from the view's current width. setSpanCount records the requested count, while
 * computed counts go straight to the superclass. If the view has no width yet, a one-shot layout
 * listener reruns the calculation after layout.
 */
package com.fennorex.vefaserifova.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	/**
	 * Requested span count, kept apart from the effective count the superclass holds.
	 */
	protected int spanCount;

	/**
	 * Cleared on detach, so calculateSpanCount then returns the requested count unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		@SuppressLint("NewApi")
		public final void onGlobalLayout()
		{
			// Unregisters first so each listener recalculates once; the older method name is used
			// below Jelly Bean.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			// Goes to the superclass directly so the requested count in the field is not
			// overwritten by the computed one.
			ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	// In landscape, picks the span count whose column width is closest to the portrait column width
	protected final int calculateSpanCount(int baseSpanCount)
	{
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
			return baseSpanCount;

		// The view is not laid out yet
		if (recyclerView.getWidth() == 0)
		{
			// Recalculate on the next layout
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return baseSpanCount;
		}

		final Context context = recyclerView.getContext();
		if (DisplayUtils.isLandscape(context))
		{
			final int landscapeWidthPx = recyclerView.getWidth();

			final int portraitWidthPx = DisplayUtils.getPortraitWidth(context);

			final int defaultColumnWidthPxPortrait = portraitWidthPx / baseSpanCount;

			int spanCount = baseSpanCount;

			// Tries at most nine counts, from the base count upward.
			final int range = 9;

			int leastDiff = Integer.MAX_VALUE, diff, lastDiff = leastDiff;
			int span;

			for (int i = 0; i < range; i++)
			{
				span = baseSpanCount + i;

				// Example: portrait 1080 px, base 3 gives 360; landscape 1920 px yields diffs 280,
				// 120, 24, then 40 at six, which breaks and returns 5.
				diff = Math.abs(landscapeWidthPx / span - defaultColumnWidthPxPortrait);
				if (diff < leastDiff)
				{
					leastDiff = diff;
					spanCount = span;
				}
				else if (diff > lastDiff)
					break;

				lastDiff = diff;
			}

			return spanCount;
		}
		else
		{
			return baseSpanCount;
		}
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
