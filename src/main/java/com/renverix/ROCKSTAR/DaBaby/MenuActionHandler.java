/*
 * Handles an options-menu item for an activity. Up (android.R.id.home) finishes the activity, and
 * any other item returns false so the caller handles it.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the options-menu items other than share.
 */
final class MenuActionHandler
{
  /**
   * Up finishes the screen. Returns whether the item was handled.
   */
  static boolean handleItem(Activity activity, MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      activity.finish();
      return true;
    }
    return false;
  }
}
