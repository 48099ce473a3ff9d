package com.Solvirix.newsongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info.
 */
final class Audio542862$19
  implements Runnable
{
  final Audio542862 activity;

  Audio542862$19(Audio542862 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
