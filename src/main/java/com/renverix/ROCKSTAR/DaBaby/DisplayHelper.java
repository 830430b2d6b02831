/*
 * Supplies two inputs for the column layout: whether adaptive columns are enabled, read from a
 * boolean resource, and a reference width in pixels that stays the same when the screen rotates.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayHelper
{
  static boolean useAdaptiveColumns(Context context)
  {
    return context.getResources().getBoolean(R.bool.use_adaptive_columns);
  }

  /**
   * The width that the base column count is made for: the screen's shorter side in pixels, so that
   * a wider screen (landscape) gets more columns of about the same width.
   */
  static int getReferenceWidth(Context context)
  {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
