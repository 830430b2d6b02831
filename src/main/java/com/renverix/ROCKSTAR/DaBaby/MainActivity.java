/*
 * Overrides both DashboardActivity hooks to return true, making this dashboard the root screen
 * with a banner.
 */
package com.renverix.ROCKSTAR.DaBaby;

/**
 * The launcher: the root dashboard, with a banner.
 */
public class MainActivity extends DashboardActivity
{
  @Override
  protected boolean isRootActivity()
  {
    return true;
  }

  @Override
  protected boolean hasBannerAd()
  {
    return true;
  }
}
