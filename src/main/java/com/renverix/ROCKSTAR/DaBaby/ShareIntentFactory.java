/*
 * Builds the share action: a text/plain send wrapped in a chooser titled with the
 * options_menu_share string, so the user picks the target app each time.
 */
package com.renverix.ROCKSTAR.DaBaby;

import android.content.Context;
import android.content.Intent;

final class ShareIntentFactory
{
  /**
   * A chooser around a plain-text ACTION_SEND that shares the app's name and the share message.
   */
  static Intent createShareIntent(Context context)
  {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
    intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_message));
    return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
  }
}
