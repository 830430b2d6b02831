/*
 * Robolectric tests of the app's dashboard screens. Most tests open the manifest's launcher
 * through StartApp.launch and look at its action bar, banner layout, share menu and grid column
 * count. The nested OtherScreen subclass is built directly to check how a non-root screen without
 * a banner behaves. The spanCount helper reads columns from the GridLayoutManager on
 * R.id.recyclerView, both before and after the view is detached and attached again.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
  /**
   * A DashboardActivity that reports itself as neither the root screen nor one with a banner, so
   * the test can reach the non-root path without changing the manifest.
   */
  public static class OtherScreen extends DashboardActivity
  {
    @Override
    protected boolean isRootActivity()
    {
      return false;
    }

    @Override
    protected boolean hasBannerAd()
    {
      return false;
    }
  }

  /**
   * The cast fails with a ClassCastException if the layout ever gives the RecyclerView a layout
   * manager other than GridLayoutManager.
   */
  private static int spanCount(Activity activity)
  {
    RecyclerView recyclerView = (RecyclerView)activity.findViewById(R.id.recyclerView);
    return ((GridLayoutManager)recyclerView.getLayoutManager()).getSpanCount();
  }

  @Test
  public void launcherOpensTheRootDashboardWithBannerAndShare() throws Exception
  {
    Activity activity = StartApp.launch();
    ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
    // Only the DISPLAY_HOME_AS_UP bit is masked out, so a zero result means the root screen shows
    // no up arrow whatever other display options are set.
    assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    LinearLayout adLayout = (LinearLayout)activity.findViewById(R.id.contentAdLayout);
    // Exactly one child is expected, so a banner added twice to contentAdLayout fails here. The
    // "Ad" text is what AdManager.showBanner puts in its TextView.
    assertEquals(1, adLayout.getChildCount());
    assertTrue(adLayout.getChildAt(0).isShown());
    assertEquals("Ad", ((TextView)adLayout.getChildAt(0)).getText().toString());

    Menu menu = shadowOf(activity).getOptionsMenu();
    assertNotNull(menu.findItem(R.id.share));
    // The item must be reported as handled. getNextStartedActivity pops the intent Robolectric
    // recorded, so if nothing was started it returns null and the next line fails.
    assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The real share intent is wrapped inside the chooser under EXTRA_INTENT.
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    assertEquals(activity.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void columnsKeepTheBaseCountAtTheReferenceWidth() throws Exception
  {
    // With default portrait qualifiers the width matches the reference, so the base count of 2 is
    // kept.
    assertEquals(2, spanCount(StartApp.launch()));
  }

  @Test
  @Config(qualifiers = "land")
  public void columnsGrowOnAWiderScreen() throws Exception
  {
    // 470 pixels wide against a reference of 320 for 2 columns: 3 columns come closest to 160
    Activity activity = StartApp.launch();
    assertEquals(3, spanCount(activity));
    // detached and attached again, it still starts from the base count of 2
    RecyclerView recyclerView = (RecyclerView)activity.findViewById(R.id.recyclerView);
    ViewGroup parent = (ViewGroup)recyclerView.getParent();
    // Removing the view and adding it back at index 0 runs its detach and attach callbacks, which
    // is what the following assertion exercises.
    parent.removeView(recyclerView);
    parent.addView(recyclerView, 0);
    assertEquals(3, spanCount(activity));
  }

  @Test
  public void unlistedScreenKeepsIndexMinusOneAndUpFinishesIt()
  {
    // setup() takes the activity through create, start and resume, so the options menu and
    // activityIndex are in place before the checks.
    OtherScreen screen = Robolectric.buildActivity(OtherScreen.class).setup().get();
    assertEquals(-1, screen.activityIndex);
    assertFalse(screen.isFinishing());
    // android.R.id.home is the id Android gives the up button; on this non-root screen it must be
    // handled and finish the activity.
    assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertTrue(screen.isFinishing());
  }
}
