/*
 * Reads the ID3v1 tag in a file's last 128 bytes and keeps its artist, album and year, either
 * directly through read or through load, which reads on a background thread and hands the result
 * to a TrackInfoCallback.
 */
package com.Solvirix.newsongs;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A song file's artist, album and year, from its ID3v1 tag.
 */
final class TrackInfo
{
  /** An ID3v1 tag is the file's last 128 bytes. */
  private static final int TAG_SIZE = 128;

  final String artist;
  final String album;
  final String year;

  private TrackInfo(byte[] tag)
  {
    // ID3v1 layout: the title at 3 is skipped, artist at 33 and album at 63 take 30 bytes each,
    // and year at 93 takes 4.
    this.artist = text(tag, 33, 30);
    this.album = text(tag, 63, 30);
    this.year = text(tag, 93, 4);
  }

  /** The file's track info, or null when it has no tag or can't be read. */
  static TrackInfo read(String path)
  {
    try (RandomAccessFile file = new RandomAccessFile(path, "r"))
    {
      // A file shorter than the tag would need a negative seek, so it counts as untagged.
      if (file.length() < TAG_SIZE)
        return null;
      byte[] tag = new byte[TAG_SIZE];
      file.seek(file.length() - TAG_SIZE);
      file.readFully(tag);
      return "TAG".equals(text(tag, 0, 3)) ? new TrackInfo(tag) : null;
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /** Reads the file's track info off the main thread and hands it to the callback on it. */
  static void load(final String path, final TrackInfoCallback callback)
  {
    new AsyncTask<Void, Void, TrackInfo>()
    {
      @Override
      protected TrackInfo doInBackground(Void... none)
      {
        return read(path);
      }

      @Override
      protected void onPostExecute(TrackInfo info)
      {
        callback.onTrackInfo(info);
      }
    }.execute();
  }

  /** A tag field: Latin-1, ended by a zero byte or padded with spaces. */
  private static String text(byte[] tag, int offset, int length)
  {
    String field = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
    // A field "Abba" followed by zero bytes ends at the first zero and gives "Abba"; one without a
    // zero is only trimmed of its padding spaces.
    int end = field.indexOf('\0');
    return ((end >= 0) ? field.substring(0, end) : field).trim();
  }
}
