/*
 * Stand-in for the ad service, which is not rebuilt here: showBanner puts a plain placeholder
 * banner where the ad would show, and onActivityCreated only counts created screens.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdManager
{
  static int createdActivities;

  static void showBanner(Activity activity, LinearLayout layout)
  {
    TextView banner = new TextView(activity);
    banner.setText("Ad");
    banner.setGravity(Gravity.CENTER);
    banner.setPadding(0, 24, 0, 24);
    banner.setBackgroundColor(Color.LTGRAY);
    banner.setTextColor(Color.BLACK);
    layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  static void onActivityCreated()
  {
    createdActivities++;
  }
}
