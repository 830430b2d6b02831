/*
 * Finds the launcher activity through the package manager and builds it through its lifecycle in
 * Robolectric; DashboardTest reuses this in its tests. The start test then prints the activity's
 * class and title, and walks the decor view depth-first. For each visible view it prints the
 * class, id name, any text and the size, indenting two spaces per level.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;

/**
 * The README's start command: opens the manifest's launcher activity in Robolectric and prints
 * what its screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  /**
   * Class.forName throws if the manifest names a missing class, and asSubclass throws
   * ClassCastException if it is not an Activity.
   */
  static Activity launch() throws ClassNotFoundException
  {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertNotNull("no launcher activity", intent);
    Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // The launch intent is passed on so getIntent() in the activity returns it, and setup() runs
    // create through resume.
    return Robolectric.buildActivity(launcher, intent).setup().get();
  }

  @Test
  public void start() throws Exception
  {
    Activity activity = launch();
    System.out.println("Screen " + activity.getClass().getSimpleName() + ", title \"" + activity.getTitle() + "\"");
    print(activity.getWindow().getDecorView(), "  ");
  }

  private static void print(View view, String indent)
  {
    // Views that are invisible or gone are skipped along with their whole subtree.
    if (view.getVisibility() != View.VISIBLE)
      return;
    // Views without an id print nothing; otherwise only the resource entry name is shown, without
    // package or type.
    String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
    String text = view instanceof TextView ? " \"" + ((TextView)view).getText() + "\"" : "";
    // Width and height are the laid-out pixel sizes, so a view that was never measured prints 0x0.
    System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + view.getWidth() + "x" + view.getHeight());
    if (view instanceof ViewGroup)
      for (int index = 0; index < ((ViewGroup)view).getChildCount(); index++)
        print(((ViewGroup)view).getChildAt(index), indent + "  ");
  }
}
