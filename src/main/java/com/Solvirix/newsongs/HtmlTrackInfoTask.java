/*
 * An AsyncTask that fetches a stream server's status page on a background thread and hands the
 * text to StreamMetadata.parse. On the main thread it then reports either the metadata or a
 * failure text and code. The failure fields are written in doInBackground and read in
 * onPostExecute, which AsyncTask runs afterwards.
 */
package com.Solvirix.newsongs;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page of the stream at the URL it is given, and reports on the main thread
 * the stream's metadata or why there is none.
 */
final class HtmlTrackInfoTask extends AsyncTask<String, Void, StreamMetadata>
{
  interface ResultListener
  {
    void onLoadFailed(String failure, int code);

    void onTrackLoaded(StreamMetadata metadata);
  }

  /** The status page can't be read. */
  static final int UNREADABLE = -1;
  /** The status page holds no track info. */
  static final int NO_TRACK_INFO = -3;

  private final ResultListener listener;
  private final Runnable onFailure;
  private String failure;
  private int code;

  /** onFailure runs after the listener has been told of a failure. */
  HtmlTrackInfoTask(ResultListener listener, Runnable onFailure)
  {
    this.listener = listener;
    this.onFailure = onFailure;
  }

  @Override
  protected StreamMetadata doInBackground(String... streamUrls)
  {
    StringBuilder page = new StringBuilder();
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
      // SHOUTcast servers answer the status page only to browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
      {
        for (String line = in.readLine(); line != null; line = in.readLine())
          page.append(line).append('\n');
      }
      finally
      {
        // This finally disconnects even when opening or reading the stream throws.
        connection.disconnect();
      }
    }
    catch (IOException e)
    {
      // Any network or read error becomes UNREADABLE, with the exception's text as the failure.
      this.failure = e.toString();
      this.code = UNREADABLE;
      return null;
    }
    StreamMetadata metadata = StreamMetadata.parse(page.toString());
    if (metadata == null)
    {
      // The failure text carries the whole page that could not be parsed.
      this.failure = "No track info: " + page;
      this.code = NO_TRACK_INFO;
    }
    return metadata;
  }

  @Override
  protected void onPostExecute(StreamMetadata metadata)
  {
    if (metadata != null)
    {
      this.listener.onTrackLoaded(metadata);
      return;
    }
    // The listener is told first and onFailure runs after it, so whatever the listener records
    // about the failure already exists when onFailure runs.
    this.listener.onLoadFailed(this.failure, this.code);
    this.onFailure.run();
  }
}
