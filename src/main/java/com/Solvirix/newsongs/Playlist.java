/*
 * Keeps a playlist's id, texts and a fixed track list, and moves it between a builder and a data
 * file in the app's private files. PlaylistBuilder collects tracks from parallel arrays and builds
 * the Playlist. PlaylistFile either wraps a built Playlist for write or is filled by load, after
 * which the Playlist constructor takes its contents. Both helpers keep a volatile state that, once
 * CANCELLED, stops their track loops. The file holds a marker int, the save time, six texts, a
 * track count and four texts per track, read back in the order written.
 */
package com.Solvirix.newsongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, author, genre, category and language, and its tracks.
 */
final class Playlist
{
  final String id;
  final String title;
  final String author;
  final String genre;
  final String category;
  final String language;
  final List<AudioItem> tracks;

  /** The playlist that the file holds; the file must have loaded it. */
  Playlist(PlaylistFile file, Context context)
  {
    // Takes the builder the file holds; a file that was never loaded has null contents, so this
    // throws NullPointerException.
    this(file.contents);
  }

  private Playlist(PlaylistBuilder builder)
  {
    this.id = builder.id;
    this.title = builder.title;
    this.author = builder.author;
    this.genre = builder.genre;
    this.category = builder.category;
    this.language = builder.language;
    // Copies the builder's list before wrapping it, so tracks added to the builder later never
    // show here and this list can't be changed.
    this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.tracks));
  }

  /**
   * A playlist's file in the app's private files. Loading stops when the state is set to
   * CANCELLED.
   */
  static final class PlaylistFile
  {
    enum FileStatus
    {
      PENDING, RUNNING, FINISHED, FAILED, CANCELLED
    }

    /** Marks a file of this format. */
    private static final int FORMAT = 0x504c5331;

    /**
     * Volatile, so a CANCELLED set from any thread is seen by the next isCancelled check in load's
     * loop.
     */
    volatile FileStatus state = FileStatus.PENDING;
    /** When the playlist was saved, based on the system clock. */
    long timestamp;
    private PlaylistBuilder contents;

    PlaylistFile()
    {
    }

    PlaylistFile(Playlist playlist)
    {
      this.contents = new PlaylistBuilder(playlist.id, playlist.title);
      this.contents.author = playlist.author;
      this.contents.genre = playlist.genre;
      this.contents.category = playlist.category;
      this.contents.language = playlist.language;
      this.contents.tracks.addAll(playlist.tracks);
    }

    boolean isCancelled()
    {
      return this.state == FileStatus.CANCELLED;
    }

    /** Throws FileNotFoundException when there is no such file. */
    void load(Context context, String filename) throws IOException
    {
      // A file cancelled before loading starts is left untouched: nothing is read and the state
      // doesn't change.
      if (isCancelled())
        return;
      this.state = FileStatus.RUNNING;
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
      {
        if (in.readInt() != FORMAT)
          throw new IOException("Not a playlist file: " + filename);
        this.timestamp = in.readLong();
        // Java evaluates arguments left to right, so the first text read is the id and the second
        // the title, matching write's order.
        PlaylistBuilder loaded = new PlaylistBuilder(in.readUTF(), in.readUTF());
        loaded.author = in.readUTF();
        loaded.genre = in.readUTF();
        loaded.category = in.readUTF();
        loaded.language = in.readUTF();
        // Stops early once cancelled; the tracks read so far still become contents, and the state
        // stays CANCELLED rather than FINISHED.
        for (int count = in.readInt(); (count > 0) && (!isCancelled()); count--)
          loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        this.contents = loaded;
        if (!isCancelled())
          this.state = FileStatus.FINISHED;
      }
      catch (IOException e)
      {
        // Any read error, including a missing file or a wrong marker, leaves FAILED before the
        // exception goes on to the caller.
        this.state = FileStatus.FAILED;
        throw e;
      }
    }

    /** Writes the playlist, stamped with the current time. */
    void write(DataOutputStream out) throws IOException
    {
      this.timestamp = System.currentTimeMillis();
      out.writeInt(FORMAT);
      out.writeLong(this.timestamp);
      for (String text : new String[] { this.contents.id, this.contents.title, this.contents.author, this.contents.genre, this.contents.category, this.contents.language })
        writeText(out, text);
      out.writeInt(this.contents.tracks.size());
      for (AudioItem track : this.contents.tracks)
      {
        writeText(out, track.fileUrl);
        writeText(out, track.title);
        writeText(out, track.description);
        writeText(out, track.trackType);
      }
    }

    /** A missing text is written as an empty one. */
    private static void writeText(DataOutputStream out, String text) throws IOException
    {
      // writeUTF rejects null, so a null field comes back from load as an empty text; text over
      // 65535 encoded bytes makes writeUTF throw UTFDataFormatException.
      out.writeUTF((text != null) ? text : "");
    }
  }

  /**
   * Builds a playlist from the app's resources. Adding tracks stops once it is cancelled.
   */
  static final class PlaylistBuilder
  {
    enum ExpanderStatus
    {
      PENDING, RUNNING, FINISHED, CANCELLED
    }

    final String id;
    final String title;
    String author;
    String genre;
    String category;
    String language;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    volatile ExpanderStatus state = ExpanderStatus.PENDING;

    PlaylistBuilder(String id, String title)
    {
      this.id = id;
      this.title = title;
    }

    /** One track per file; the other arrays hold the same tracks' texts in the same order. */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      if (this.state == ExpanderStatus.PENDING)
        this.state = ExpanderStatus.RUNNING;
      // titles, descriptions and trackTypes must be at least as long as files, or the loop throws
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; (i < files.length) && (!isCancelled()); i++)
        this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
      return this;
    }

    Playlist build()
    {
      if (!isCancelled())
        this.state = ExpanderStatus.FINISHED;
      return new Playlist(this);
    }

    void cancel()
    {
      this.state = ExpanderStatus.CANCELLED;
    }

    boolean isCancelled()
    {
      return this.state == ExpanderStatus.CANCELLED;
    }
  }
}
