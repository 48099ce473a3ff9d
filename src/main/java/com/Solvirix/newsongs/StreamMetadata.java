/*
 * Parses a stream server's comma-separated status line into six numbers and the current song,
 * returning null when the text doesn't fit that shape.
 */
package com.Solvirix.newsongs;

import android.text.Html;

/**
 * What a stream server's status page (SHOUTcast's /7.html) tells of the stream.
 */
final class StreamMetadata
{
  final int listeners;
  final int status;
  final int peak;
  final int max;
  final int unique;
  final int bitrate;
  /** The current song, usually "Artist - Title". */
  final String song;

  private StreamMetadata(String[] fields)
  {
    this.listeners = Integer.parseInt(fields[0].trim());
    this.status = Integer.parseInt(fields[1].trim());
    this.peak = Integer.parseInt(fields[2].trim());
    this.max = Integer.parseInt(fields[3].trim());
    this.unique = Integer.parseInt(fields[4].trim());
    this.bitrate = Integer.parseInt(fields[5].trim());
    this.song = fields[6].trim();
  }

  /**
   * The page's body is "listeners,status,peak,max,unique,bitrate,song"; the song may hold
   * commas. Null when the page holds no such line or no song.
   */
  static StreamMetadata parse(String page)
  {
    // fromHtml strips the page's tags; the limit of 7 leaves commas after the sixth inside the
    // song, so "0,1,3,32,2,128,A - B, C" gives the song "A - B, C".
    String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
    if (fields.length < 7)
      return null;
    try
    {
      StreamMetadata metadata = new StreamMetadata(fields);
      return metadata.song.isEmpty() ? null : metadata;
    }
    catch (NumberFormatException e)
    {
      // A field that isn't an integer, such as "128k", yields null rather than an exception.
      return null;
    }
  }
}
