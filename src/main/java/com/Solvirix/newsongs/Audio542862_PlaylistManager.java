/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread.
 * The playlist those steps work on is kept in a static field that outlives the service. EXPAND and
 * SAVE use whatever a prior LOAD or setCurrentPlaylist put there. Every status change is committed
 * to shared preferences, so the static readStatus helpers can query progress from any context.
 * Results go out as local broadcasts. CANCEL is intercepted in onStartCommand on the main thread
 * and sets volatile flags that the worker checks between steps.
 */
package com.Solvirix.newsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542862_PlaylistManager extends IntentService
{
  /**
   * Static so it survives the service stopping once its queue drains. Successful LOAD and EXPAND
   * replace it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * These volatile fields are written on the main thread by onStartCommand and onDestroy and read
   * on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * This is the in-memory copy; setStatus also persists it for readStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio542862_PlaylistManager()
  {
    super("Audio542862_PlaylistManager");
  }

  /**
   * A max age of 0 disables the age check, so any saved playlist is accepted. Without the extra,
   * onHandleIntent defaults to 86400000 ms, which is 24 hours.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.Solvirix.newsongs.Audio542862.PlaylistManager.action.LOAD", null, context, Audio542862_PlaylistManager.class);
    intent.putExtra("com.Solvirix.newsongs.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.Solvirix.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null for a stale, missing, unreadable, failed or cancelled file. For cancelled or
   * FAILED files the status is left as set by the caller (LOADING in onHandleIntent).
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistFile();
    try
    {
      // The current time is taken before loading, so the time spent reading is not counted in the
      // age.
      long now = System.currentTimeMillis();
      this.playlistFile.load(this, filename);
      if ((!this.playlistFile.isCancelled()) && (this.playlistFile.state != Playlist.PlaylistFile.FileStatus.FAILED))
      {
        // Example: with a one-day max age, a file stamped two hours earlier has age 7200000 and is
        // accepted. A future timestamp gives a negative age and is rejected unless the max age is
        // non-positive.
        long age = now - this.playlistFile.timestamp;
        // A non-positive max age accepts a playlist of any age.
        if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
        {
          playlist = new Playlist(this.playlistFile, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        setStatus(PlaylistStatus.STALE);
        return null;
      }
    }
    catch (FileNotFoundException notFound)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    }
    catch (IOException e)
    {
      // This handles I/O failures other than a missing file. The FileNotFoundException catch must
      // stay first because it is a subclass of IOException.
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.Solvirix.newsongs.Audio542862.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  public static String getActionPrefix()
  {
    return "com.Solvirix.newsongs.Audio542862.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      try
      {
        this.playlistFile.state = Playlist.PlaylistFile.FileStatus.RUNNING;
        DataOutputStream stream = null;
        try
        {
          stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
          this.playlistFile.write(stream);
          this.playlistFile.state = Playlist.PlaylistFile.FileStatus.FINISHED;
        }
        catch (IOException e)
        {
          this.playlistFile.state = Playlist.PlaylistFile.FileStatus.FAILED;
          // The exception is rethrown after marking the file FAILED, so the outer catch reports
          // ERROR_SAVING.
          throw e;
        }
        finally
        {
          if (stream != null)
          {
            // The nested finally makes close run even if flush throws. Either exception reaches
            // the outer catch.
            try
            {
              stream.flush();
            }
            finally
            {
              stream.close();
            }
          }
        }
        // Only reached when the write, flush and close all succeed.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.Solvirix.newsongs.Audio542862.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Solvirix.newsongs.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit is synchronous, so the new status is stored before any broadcast that follows, and
   * listeners calling readStatus see it.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.Solvirix.newsongs.Audio542862.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.Solvirix.newsongs.Audio542862.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set just before the call, telling listeners which step failed.
    intent.putExtra("com.Solvirix.newsongs.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.Solvirix.newsongs.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.Solvirix.newsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus current = readStatus(context);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus current = readStatus(context);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // An ongoing save is left alone. Other pending or running file work is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.state == Playlist.PlaylistFile.FileStatus.PENDING) || (this.playlistFile.state == Playlist.PlaylistFile.FileStatus.RUNNING)))
      this.playlistFile.state = Playlist.PlaylistFile.FileStatus.CANCELLED;
    if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistBuilder.ExpanderStatus.PENDING) || (this.expander.state == Playlist.PlaylistBuilder.ExpanderStatus.RUNNING)))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.Solvirix.newsongs.Audio542862.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.Solvirix.newsongs.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.Solvirix.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loaded = loadPlaylist(filename, maxAgeMillis);
          // Cancellation from onStartCommand is checked after the load returns. A cancelled run
          // reports CANCELLED_LOADING instead of loaded or not loaded.
          if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loaded != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.Solvirix.newsongs.Audio542862.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = loaded;
              loadedIntent.putExtra("com.Solvirix.newsongs.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.Solvirix.newsongs.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.Solvirix.newsongs.Audio542862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Listeners get STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the file itself
            // failed or was cancelled.
            notLoadedIntent.putExtra("com.Solvirix.newsongs.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.Solvirix.newsongs.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached for a null or empty filename.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.Solvirix.newsongs.Audio542862.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // All four array resource ids must be supplied. With the default 0, getStringArray
          // throws Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.Solvirix.newsongs.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.Solvirix.newsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.Solvirix.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.Solvirix.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.Solvirix.newsongs.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null filename passes this test, so savePlaylist later rejects it and reports
          // ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.Solvirix.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          Resources resources = getResources();
          if (resources != null)
          {
            // The builder is kept in a field so CANCEL or onDestroy can cancel it while tracks are
            // being added.
            this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.author = source.author;
            this.expander.genre = source.genre;
            this.expander.category = source.category;
            this.expander.language = source.language;
            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expanded = null;
          }
          // A cancellation during the build wins over any result it produced.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the source playlist before currentPlaylist is replaced with the
            // expanded one.
            AudioService.onPlaylistExpanded(source);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.Solvirix.newsongs.Audio542862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.Solvirix.newsongs.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            if (saveAfterExpanding)
            {
              // The save runs after the EXPANDED broadcast on the same worker thread, so listeners
              // learn of the expansion before the save outcome.
              savePlaylist(expanded, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.Solvirix.newsongs.Audio542862.PlaylistManager.action.SAVE".equals(action))
      {
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.Solvirix.newsongs.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancellation runs here so it takes effect at once instead of waiting behind the queued work
    // on the worker thread.
    if ((intent != null) && ("com.Solvirix.newsongs.Audio542862.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.FileStatus.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // super still queues every intent, CANCEL included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
