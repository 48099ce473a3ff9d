package com.Solvirix.newsongs;

final class Audio542862$16
  implements HtmlTrackInfoTask.ResultListener
{
  final Audio542862 activity;
  final AudioItem item;

  Audio542862$16(Audio542862 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoadFailed(String failure, int code)
  {
    // Only codes -3 and -1 store the failure text on the activity; any other code is ignored.
    switch (code)
    {
    case -3:
    case -1:
      this.activity.trackInfoFailure = failure;
      break;
    default:
    }
  }

  @Override
  public final void onTrackLoaded(StreamMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
}
