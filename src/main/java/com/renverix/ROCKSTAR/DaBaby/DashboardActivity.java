/*
 * Base for dashboard screens built on a recycler list: it sets up the action bar's up button,
 * finds this screen's position among the app's listed activities, optionally shows a banner ad,
 * and adds a Share action to the options menu. Subclasses say whether they are the root screen and
 * whether they carry a banner.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
  private ImageView headerImageView;
  /**
   * Stays -1 for the root activity and for a class not found in the list.
   */
  int activityIndex = -1;

  protected abstract boolean isRootActivity();

  protected abstract boolean hasBannerAd();

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    int index = 0;
    if (isRootActivity())
    {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
        actionBar.setDisplayHomeAsUpEnabled(false);
    }
    else if (this.activityIndex == -1)
    {
      // position of this activity among the listed activity classes, -1 if absent
      String[] activityNames = getActivityClassNames();
      String className = getClass().getName();
      String packagePrefix = getPackageName() + ".";
      int length = activityNames.length;
      // Example: with package com.x and names {"A", "Dashboard"}, class com.x.Dashboard stops the
      // loop at 1, while a class matching no entry runs index up to the array length, which then
      // becomes -1.
      while ((index < length) && (!className.equals(packagePrefix + activityNames[index])))
        index++;
      if (index >= length)
        index = -1;
      this.activityIndex = index;
    }
    if (hasBannerAd())
      AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    // Runs for every dashboard activity, with or without a banner.
    AdManager.onActivityCreated();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    if (menuInflater != null)
    {
      menuInflater.inflate(R.menu.dashboard_options_menu, menu);
    }
    // The share item is added in code after inflation, and its id R.id.share is what
    // onOptionsItemSelected checks.
    MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
    if (shareItem != null)
    {
      // Share stays on the action bar.
      shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      shareItem.setIcon(R.drawable.ic_share_black_24dp);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Clearing the image and background drawables drops the header view's references to them once
    // the activity is gone.
    if (this.headerImageView != null)
    {
      this.headerImageView.setImageDrawable(null);
      this.headerImageView.setBackgroundDrawable(null);
      this.headerImageView = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Items other than Share go to MenuActionHandler first and reach the superclass only when it
    // does not handle them.
    if (item.getItemId() != R.id.share)
      return MenuActionHandler.handleItem(this, item) || super.onOptionsItemSelected(item);
    startActivity(ShareIntentFactory.createShareIntent(this));
    return true;
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }
}
