package com.Solvirix.newsongs;

/**
 * Fallback that opens the track info dialog with only the item's title and description, blanking
 * every other field.
 */
final class Audio542862$18
  implements Runnable
{
  final Audio542862 activity;
  final AudioItem item;

  Audio542862$18(Audio542862 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.hideTrackInfoLoading();
    this.activity.updateTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
