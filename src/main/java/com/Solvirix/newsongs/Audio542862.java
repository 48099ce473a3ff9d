/*
 * Shows the current playlist's tracks and reacts to the playlist manager's local broadcasts. A
 * failed load makes it expand the base playlist from resources, and a finished load or expansion
 * refills the list. Tapped tracks' URLs go to a bound cache service. A long press runs one of
 * three track-info paths: the stream status page, a cached file's tag, or just the title and
 * description. Each path writes the six trackInfo fields, pushes them into the dialog view and
 * shows dialog 2; a stream failure shows a toast instead. Long presses stay disabled from the
 * request until a path finishes.
 */
package com.Solvirix.newsongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The app's main activity: the current playlist's tracks in a list. A tap caches a track's file;
 * a long press shows the track's info in dialog 2, after the loading dialog 3.
 */
public class Audio542862 extends Activity
{
  /**
   * File name given to the manager both to load the saved playlist and as the FILENAME to save an
   * expanded one, so loading and saving use the same file.
   */
  static final String PLAYLIST_FILE = "playlist";
  /**
   * Given to the cache service as its current file as soon as the service is bound.
   */
  static final String CACHE_FILE = "audio_cache";
  /**
   * Prefix of the extra keys on the EXPAND request.
   */
  private static final String EXTRA = "com.Solvirix.newsongs.PlaylistManager.extra.";

  /**
   * The six trackInfo texts are shared by every info path and by dialog 2; each path sets all six
   * before calling refreshTrackInfoViews, so no text from an earlier track is left over.
   */
  String trackInfoTitle = "";
  String trackInfoArtist = "";
  String trackInfoAlbum = "";
  String trackInfoYear = "";
  String trackInfoShoutcast = "";
  String trackInfoDescription = "";
  /** Why the stream's track info could not be had, when it could not. */
  String trackInfoFailure;
  /**
   * Set true by each path just before it shows dialog 2, and false by that dialog's dismiss
   * listener.
   */
  boolean showingTrackInfo;
  /** True while a track's info is being fetched. */
  private boolean trackInfoLoading;

  private ListView trackList;
  private ArrayAdapter<AudioItem> tracks;
  /**
   * Null until dialog 2 is first created; refreshTrackInfoViews does nothing while it is null.
   */
  private View trackInfoView;
  /**
   * Null until the service connects and again after it disconnects, so every use checks it first.
   */
  private AudioCacheService cache;

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Only the end of the action is compared, so the prefix the filter was built with need not
      // be repeated here; LOADED and EXPANDED both refill the list.
      if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
        expandPlaylist();
      else
        showTracks();
    }
  };

  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is cast to a ServiceBinder of AudioCacheService; a binder of any other type
      // would fail this cast.
      cache = ((ServiceBinder<AudioCacheService>) binder).getService();
      cache.setCurrentFile(CACHE_FILE, false);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cache = null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    this.tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1);
    this.trackList = (ListView) findViewById(R.id.track_list);
    this.trackList.setAdapter(this.tracks);
    this.trackList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // A tap before the cache service has connected is ignored.
        if (cache != null)
          cache.enqueue(tracks.getItem(position).fileUrl);
      }
    });
    this.trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
      {
        requestTrackInfo(tracks.getItem(position));
        // Returning true consumes the long press, so no tap is delivered for it as well.
        return true;
      }
    });
    // Each action is this prefix, then "broadcast.", then the event name, which is the ending the
    // receiver tests.
    String broadcast = Audio542862_PlaylistManager.getActionPrefix() + "broadcast.";
    IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
    filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
    filter.addAction(broadcast + "PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is registered before the load request starts, so the load's result broadcast
    // cannot arrive before anyone is listening.
    LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
    startService(Audio542862_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    // BIND_AUTO_CREATE creates the service if needed; cache is set only later, in
    // onServiceConnected.
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy()
  {
    // Undoes both registrations made in onCreate.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
    unbindService(this.cacheConnection);
    super.onDestroy();
  }

  private void showTracks()
  {
    // Clearing first makes each broadcast replace the list rather than append to it, for example
    // when a load is followed by an expansion.
    this.tracks.clear();
    this.tracks.addAll(Audio542862_PlaylistManager.getCurrentPlaylist().tracks);
  }

  /** No playlist was saved: the base playlist is expanded from the app's arrays, then saved. */
  private void expandPlaylist()
  {
    // The playlist array needs at least six entries: indexes 0 and 1 go to the builder, and 2 to 5
    // go to author, genre, category and language.
    String[] info = getResources().getStringArray(R.array.playlist);
    Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(info[0], info[1]);
    base.author = info[2];
    base.genre = info[3];
    base.category = info[4];
    base.language = info[5];
    Audio542862_PlaylistManager.setCurrentPlaylist(base.build());
    // The track data travels as resource ids of four parallel arrays; SAVE_AFTER_EXPANDING with
    // FILENAME set to PLAYLIST_FILE names the file the result is written to, the same file that
    // onCreate loads.
    startService(new Intent(Audio542862_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio542862_PlaylistManager.class)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
        .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
  }

  /**
   * A stream's info comes from its status page, a cached song file's from its tag; any other
   * track shows its title and description alone.
   */
  private void requestTrackInfo(AudioItem item)
  {
    // The flag is set and long presses are disabled before dialog 3 appears, so a second long
    // press cannot start another request while this one runs.
    this.trackInfoLoading = true;
    updateTrackInfoState();
    showDialog(3);
    if (AudioItem.STREAM.equals(item.trackType))
    {
      // On success the listener calls showTrackInfo. On failure the listener first stores the
      // failure text, then this runnable re-enables long presses and the toast closes dialog 3.
      new HtmlTrackInfoTask(new StreamInfoListener(this, item), new Runnable()
      {
        @Override
        public void run()
        {
          hideTrackInfoLoading();
          updateTrackInfoState();
          new TrackInfoFailureToast(Audio542862.this).run();
        }
      }).execute(item.fileUrl);
    }
    else if (AudioItem.FILE.equals(item.trackType) && (this.cache != null) && this.cache.isCached(item.fileUrl))
      TrackInfo.load(this.cache.getFilePath(item.fileUrl), new FileInfoCallback(this, item));
    else
      new PlainTrackInfo(this, item).run();
  }

  void showTrackInfo(AudioItem item, StreamMetadata metadata)
  {
    // Dialog 3 is removed rather than just dismissed, so the next request gets a newly built
    // loading dialog.
    removeDialog(3);
    hideTrackInfoLoading();
    // A stream's song reads "Artist - Title".
    int dash = metadata.song.indexOf(" - ");
    // With the song "Band - Tune - Live", dash is 4, so the artist is "Band" and the title is
    // "Tune - Live"; with no " - ", the whole song is the title and the artist is blank.
    this.trackInfoTitle = (dash >= 0) ? metadata.song.substring(dash + 3) : metadata.song;
    this.trackInfoArtist = (dash >= 0) ? metadata.song.substring(0, dash) : "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    // For a stream, album and year stay blank and one line is formatted from the bitrate, the
    // listener count and max.
    this.trackInfoShoutcast = getString(R.string.stream_info, metadata.bitrate, metadata.listeners, metadata.max);
    this.trackInfoDescription = item.description;
    // The views must be filled before showDialog(2), because a dialog that was already created is
    // shown again without onCreateDialog running.
    refreshTrackInfoViews();
    this.showingTrackInfo = true;
    updateTrackInfoState();
    showDialog(2);
  }

  void hideTrackInfoLoading()
  {
    this.trackInfoLoading = false;
  }

  /** A long press asks for another track's info only once the last one has come. */
  void updateTrackInfoState()
  {
    // While a request is loading, the list ignores long presses.
    this.trackList.setLongClickable(!this.trackInfoLoading);
  }

  /** Shows the trackInfo fields in dialog 2, once it exists. */
  void refreshTrackInfoViews()
  {
    if (this.trackInfoView == null)
      return;
    // ids and texts are paired by index, so the two arrays must keep the same order and length.
    int[] ids = { R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description };
    String[] texts = { this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription };
    for (int i = 0; i < ids.length; i++)
      ((TextView) this.trackInfoView.findViewById(ids[i])).setText(texts[i]);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (id == 2)
    {
      // The view is kept so that later requests can refresh the text of this same dialog.
      this.trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
      refreshTrackInfoViews();
      Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, null).create();
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      });
      return dialog;
    }
    if (id == 3)
      return new AlertDialog.Builder(this).setView(R.layout.track_info_loading).create();
    return super.onCreateDialog(id);
  }

  private static final class StreamInfoListener
    implements HtmlTrackInfoTask.ResultListener
  {
    final Audio542862 activity;
    final AudioItem item;

    StreamInfoListener(Audio542862 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onLoadFailed(String failure, int code)
    {
      // Only NO_TRACK_INFO and UNREADABLE store the failure text on the activity; any other code is
      // ignored.
      switch (code)
      {
      case HtmlTrackInfoTask.NO_TRACK_INFO:
      case HtmlTrackInfoTask.UNREADABLE:
        this.activity.trackInfoFailure = failure;
        break;
      default:
      }
    }

    @Override
    public final void onTrackLoaded(StreamMetadata metadata)
    {
      // Only success reaches here; this path then continues in showTrackInfo.
      this.activity.showTrackInfo(this.item, metadata);
    }
  }

  /**
   * Replaces the loading state with the track details dialog.
   */
  private static final class FileInfoCallback
    implements TrackInfoCallback
  {
    final Audio542862 activity;
    final AudioItem item;

    FileInfoCallback(Audio542862 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
      this.activity.removeDialog(3);
      this.activity.hideTrackInfoLoading();
      // The title always comes from the playlist item, never from the tag.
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

  /**
   * Fallback that opens the track info dialog with only the item's title and description, blanking
   * every other field.
   */
  private static final class PlainTrackInfo
    implements Runnable
  {
    final Audio542862 activity;
    final AudioItem item;

    PlainTrackInfo(Audio542862 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
      // These are the same steps as the other paths: the loading dialog goes, long presses come
      // back, the fields are filled and dialog 2 is shown.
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

  /**
   * Closes dialog 3 and shows a long toast instead of the track info.
   */
  private static final class TrackInfoFailureToast
    implements Runnable
  {
    final Audio542862 activity;

    TrackInfoFailureToast(Audio542862 activity)
    {
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      // This leaves the loading flag alone; the runnable in requestTrackInfo clears it before
      // running this.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
