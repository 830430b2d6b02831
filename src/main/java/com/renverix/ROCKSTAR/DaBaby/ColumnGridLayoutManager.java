/*
 * Grid layout manager that raises the column count to fit the RecyclerView's measured width. When
 * attached, and again after the first layout if the view had no width yet, it derives a count from
 * the base span count and applies it through the superclass alone, so the base value kept by
 * setSpanCount is never overwritten by an adapted one.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * spanCount is the base count: it follows every setSpanCount call, while the adapted count goes to
 * GridLayoutManager alone. The view is held weakly so a detached RecyclerView is not kept alive.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
  protected int spanCount;
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

  public ColumnGridLayoutManager(Context context, int spanCount)
  {
    super(context, spanCount);
  }

  // Picks the column count, from the given one up to eight more, whose width
  // comes closest to the reference column width.
  protected final int computeSpanCount(int baseCount)
  {
    RecyclerView recyclerView = this.recyclerViewRef.get();
    if (recyclerView == null)
      return baseCount;
    // Before the first layout the width is 0, so the base count is used for now and a one-shot
    // listener recomputes once the view has been measured.
    if (recyclerView.getWidth() == 0)
    {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
      return baseCount;
    }
    Context context = recyclerView.getContext();
    if (DisplayHelper.useAdaptiveColumns(context))
    {
      int width = recyclerView.getWidth();
      // Example: width 1200, reference 600 and base 2 give a target of 300; counts 2, 3 and 4 give
      // columns of 600, 400 and 300 (differences 300, 100, 0), and count 5 gives 240 with
      // difference 60, larger than the previous one, so 4 is returned.
      int columnWidth = DisplayHelper.getReferenceWidth(context) / baseCount;
      int bestDifference = Integer.MAX_VALUE;
      int bestCount = baseCount;
      int previousDifference = Integer.MAX_VALUE;
      for (int offset = 0; offset < 9; offset++)
      {
        int count = baseCount + offset;
        // Integer division, so column widths are rounded down before comparing.
        int difference = Math.abs(width / count - columnWidth);
        if (difference < bestDifference)
        {
          bestCount = count;
          bestDifference = difference;
        }
        else if (difference > previousDifference)
        {
          // Column width only shrinks as the count grows, so once a difference rises over the
          // previous one the columns are already narrower than the target and the search stops.
          return bestCount;
        }
        previousDifference = difference;
      }
      return bestCount;
    }
    return baseCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView)
  {
    super.onAttachedToWindow(recyclerView);
    // The reference must be stored before computeSpanCount runs, since that method returns the
    // base count when it finds no view.
    this.recyclerViewRef = new WeakReference<>(recyclerView);
    super.setSpanCount(computeSpanCount(this.spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(recyclerView, recycler);
    // Clearing the reference makes later computeSpanCount calls fall back to the base count.
    this.recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int count)
  {
    super.setSpanCount(count);
    // Records the caller's base count; adapted counts bypass this override by calling
    // super.setSpanCount directly.
    this.spanCount = count;
  }

  protected final class SpanLayoutListener
    implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;

    public SpanLayoutListener(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout()
    {
      // The listener removes itself on its first call so the recount happens once; the older
      // removal method is used below API 16, where removeOnGlobalLayoutListener does not exist.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      else
        this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }
  }
}
