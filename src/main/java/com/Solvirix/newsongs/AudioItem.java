/*
 * An immutable value for one playlist track: the URL of its file or stream, its display text, and
 * a type string that decides how its info is fetched.
 */
package com.Solvirix.newsongs;

/**
 * One track of a playlist.
 */
final class AudioItem
{
  static final String STREAM = "stream";
  static final String FILE = "file";

  final String fileUrl;
  final String title;
  final String description;
  /** STREAM, FILE or another type. */
  final String trackType;

  AudioItem(String fileUrl, String title, String description, String trackType)
  {
    this.fileUrl = fileUrl;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }

  /** The text that a list shows for the track. */
  @Override
  public String toString()
  {
    // ArrayAdapter shows each item through toString, so the list rows display titles.
    return this.title;
  }
}
