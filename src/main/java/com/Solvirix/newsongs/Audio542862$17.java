package com.Solvirix.newsongs;

/**
 * Replaces the loading state with the track details dialog.
 */
final class Audio542862$17
  implements TrackInfoCallback
{
  final Audio542862 activity;
  final AudioItem item;

  Audio542862$17(Audio542862 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti)
  {
    this.activity.removeDialog(3);
    this.activity.hideTrackInfoLoading();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked so values from a
    // previous track do not remain.
    if (ti != null)
    {
      this.activity.trackInfoArtist = ti.artist;
      this.activity.trackInfoAlbum = ti.album;
      this.activity.trackInfoYear = ti.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.updateTrackInfoState();
    this.activity.showDialog(2);
  }
}
