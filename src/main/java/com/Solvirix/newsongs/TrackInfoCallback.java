/*
 * Receives TrackInfo.load's result on the main thread; null means no readable tag.
 */
package com.Solvirix.newsongs;

/**
 * Is handed a song file's track info, or null when the file has none.
 */
interface TrackInfoCallback
{
  void onTrackInfo(TrackInfo ti);
}
