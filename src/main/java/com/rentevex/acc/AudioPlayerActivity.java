/*
 * Shows the playlist's tracks in a two-column grid and lets the user move a selection through
 * them, download, cancel or play a track, delete its download and view its info. onCreate
 * registers a local broadcast receiver for playlist and cache broadcasts and asks PlaylistManager
 * to load the saved playlist; if none is found, a playlist is built from string resources,
 * expanded and saved. onStart starts and binds AudioCacheService and onStop unbinds it, so
 * cacheService is null whenever the screen is stopped, and every cache query checks for that
 * first. The selected position is shared by the adapter, the previous and next buttons and the
 * options menu.
 */
package com.rentevex.acc;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: shows the playlist's tracks in a grid with their cache state, downloads and
 * plays the tapped track, and shows a track's info.
 * Track info: dialog 3 shows while {@link TrackInfoLoader} looks at the track's file;
 * AudioPlayerActivity$16 hands its answer to {@link #readTrackTags}, which reads the
 * tags for AudioPlayerActivity$17 (dialog 2) or leaves it to AudioPlayerActivity$18 (dialog 2 with
 * the item's own info); a failure ends in AudioPlayerActivity$19's toast.
 */
public class AudioPlayerActivity extends AppCompatActivity {
    /**
     * Handed to the service as its current cache name and passed with every play intent.
     */
    static final String CACHE_NAME = "audio_cache";
    /**
     * The name loaded in onCreate and also the FILENAME that buildPlaylist asks PlaylistManager to
     * save under, so a later launch loads what was built here.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Ids for showDialog; onCreateDialog and onPrepareDialog tell the two dialogs apart by them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * The receiver listens for seven broadcasts under this prefix, and each of them redraws the
     * list.
     */
    private static final String AUDIO_CACHE_PREFIX = "com.rentevex.acc.AudioCache.broadcast.";
    private static final String PLAYLIST_EXTRA_PREFIX = "com.rentevex.acc.PlaylistManager.extra.";

    // the track info dialog's contents, set by AudioPlayerActivity$17 and $18
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    /**
     * While false, trackInfoMessage shows the "unable to get track info" text in place of the
     * fields; loadTrackInfo clears it before each request.
     */
    boolean trackInfoAvailable;
    // written on the loader's thread by AudioPlayerActivity$16
    volatile String lastErrorMessage;

    /**
     * Filled from the current playlist; adapter positions and selected index into this list.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final TrackInfoLoader trackInfoLoader = new TrackInfoLoader();
    private final CacheConnection connection = new CacheConnection();
    private final Receiver receiver = new Receiver();
    private AudioCacheService cacheService;
    /**
     * -1 means nothing is selected; showPlaylist resets it because the old position may not exist
     * in the new list.
     */
    private int selected = -1;
    private ImageView artwork;
    private View loading;
    private View previous;
    private View next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        artwork = findViewById(R.id.artwork);
        loading = findViewById(R.id.loading);
        previous = findViewById(R.id.previous);
        next = findViewById(R.id.next);
        previous.setOnClickListener(v -> moveSelection(-1));
        next.setOnClickListener(v -> moveSelection(1));
        RecyclerView trackList = findViewById(R.id.track_list);
        // Two columns per row.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);
        // With no tracks yet and selected at -1, both checks fail (-1 > 0 and -1 < -1), so both
        // buttons start disabled.
        enableTrackNavigation();

        IntentFilter filter = new IntentFilter();
        String prefix = PlaylistManager.getActionPrefix();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"}) {
            filter.addAction(AUDIO_CACHE_PREFIX + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onDestroy, not tied to onStart/onStop, so playlist
        // results that arrive while the screen is stopped still fill the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Stays visible until a playlist is shown or a playlist ERROR broadcast arrives;
        // PLAYLIST_NOT_LOADED leaves it up while the built playlist is expanded.
        loading.setVisibility(View.VISIBLE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // started as well as bound, so that downloads go on while the screen is away
        startService(new Intent("com.rentevex.acc.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(connection);
        // Android does not call onServiceDisconnected after an explicit unbind, so the reference
        // is cleared here to stop later calls on a service this screen no longer holds.
        cacheService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // selected is always -1 or a valid index, because it is set only after bounds checks and
        // reset whenever tracks are replaced.
        AudioItem item = selected >= 0 ? tracks.get(selected) : null;
        if (id == R.id.menu_track_info) {
            if (item != null) {
                loadTrackInfo(item);
            }
            return true;
        } else if (id == R.id.menu_delete_download) {
            // While unbound the menu item is consumed and does nothing.
            if (item != null && cacheService != null) {
                cacheService.deleteCachedFile(item.url);
            }
            return true;
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id, and later showings reuse the dialog, which is why
        // onPrepareDialog sets the message again with the newest track info.
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            ((AlertDialog) dialog).setMessage(trackInfoMessage());
        }
    }

    private String trackInfoMessage() {
        if (!trackInfoAvailable) {
            return getString(R.string.unable_to_get_track_info);
        }
        return getString(R.string.track_info_message, trackTitle, trackArtist, trackAlbum,
                trackYear, trackComment, trackDescription);
    }

    private void loadTrackInfo(AudioItem item) {
        // A path is only passed for a track the bound service reports as downloaded; otherwise the
        // loader gets null.
        String path = cacheService != null && cacheService.isDownloaded(item.url)
                ? cacheService.getFilePath(item.url) : null;
        // Cleared first so the dialog cannot show the error or tags left by an earlier request.
        lastErrorMessage = null;
        trackInfoAvailable = false;
        showDialog(DIALOG_LOADING_TRACK_INFO);
        // The failure runnable runs off the main thread, so it posts AudioPlayerActivity$19 with
        // runOnUiThread.
        trackInfoLoader.load(path, new AudioPlayerActivity$16(this, item),
                () -> runOnUiThread(new AudioPlayerActivity$19(this)));
    }

    /**
     * Called by AudioPlayerActivity$16 on the loader's thread: reads a downloaded track's tags
     * there and shows them on the main thread, or shows the item's own info when not downloaded.
     */
    void readTrackTags(AudioItem item, TrackInfo info) {
        if (!info.isDownloaded()) {
            runOnUiThread(new AudioPlayerActivity$18(this, item));
            return;
        }
        TrackTags tags = null;
        // The retriever reads the file inside setDataSource, so this work stays on the loader's
        // thread and only the result is posted to the main thread.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(info.path);
            tags = new TrackTags(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // no tags: AudioPlayerActivity$17 shows the item's own info
        } finally {
            // Released in finally so the retriever is freed after a failed read too; an error from
            // release itself is ignored.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
        // A final copy, so the lambda can capture the value assigned inside the try.
        final TrackTags result = tags;
        runOnUiThread(() -> new AudioPlayerActivity$17(this, item).onResult(result));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a missing tag; it becomes "" so TrackTags never holds a
        // null.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /** Hides the loading indicator. */
    void stopAnimation() {
        loading.setVisibility(View.GONE);
    }

    /** Shows the artwork placeholder. */
    void adjustImageView() {
        artwork.setImageResource(android.R.drawable.ic_media_play);
        artwork.setVisibility(View.VISIBLE);
    }

    /** Enables the previous and next buttons where there is a track to move to. */
    void enableTrackNavigation() {
        // With 3 tracks and selected 2, previous is enabled (2 > 0) and next disabled (2 < 2 is
        // false).
        previous.setEnabled(selected > 0);
        next.setEnabled(selected < tracks.size() - 1);
    }

    private void moveSelection(int step) {
        // Only moves the highlight; unlike a tap, it neither plays nor downloads.
        int position = selected + step;
        if (position >= 0 && position < tracks.size()) {
            selected = position;
            adapter.notifyDataSetChanged();
            enableTrackNavigation();
        }
    }

    /**
     * Selects the track: plays it when downloaded, cancels it while queued or downloading, and
     * downloads it otherwise (to be played when done if the settings say so).
     */
    private void selectTrack(int position) {
        // Also covers RecyclerView.NO_POSITION (-1), which getAdapterPosition returns for a holder
        // no longer bound.
        if (position < 0 || position >= tracks.size()) {
            return;
        }
        selected = position;
        adapter.notifyDataSetChanged();
        enableTrackNavigation();
        // The highlight still moves while unbound, but nothing is played or downloaded.
        if (cacheService == null) {
            return;
        }
        AudioItem item = tracks.get(position);
        if (cacheService.isDownloaded(item.url)) {
            startService(AudioService.createPlayIntent(this, item.url, CACHE_NAME,
                    cacheService.getFilePath(item.url)));
            return;
        }
        CacheItem.CacheEntryState state = cacheService.getItem(item.url).state;
        if (state == CacheItem.CacheEntryState.QUEUED
                || state == CacheItem.CacheEntryState.DOWNLOADING) {
            // A second tap on a queued or downloading track cancels it, so tapping toggles the
            // download.
            cacheService.cancelDownload(item.url);
        } else {
            // Defaults to false when the setting has never been saved.
            boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("autoplay", false);
            // The request code comes from the URL's hash, so each track gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras; the play intent carries
            // no path because the file does not exist yet.
            PendingIntent autoplayIntent = PendingIntent.getService(this, item.url.hashCode(),
                    AudioService.createPlayIntent(this, item.url, CACHE_NAME, null),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            cacheService.downloadFile(item.url, false, autoplay, autoplayIntent);
        }
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        // Any old selection is dropped, and with it the navigation buttons are recomputed below.
        selected = -1;
        stopAnimation();
        adapter.notifyDataSetChanged();
        enableTrackNavigation();
    }

    /**
     * No playlist saved yet: make a header playlist current and have PlaylistManager expand it
     * with the tracks of the resources, and save it.
     */
    private void buildPlaylist() {
        Playlist header = new Playlist(getString(R.string.playlist_id),
                getString(R.string.playlist_name));
        header.author = getString(R.string.playlist_author);
        header.version = getString(R.string.playlist_version);
        header.description = getString(R.string.playlist_description);
        header.category = getString(R.string.playlist_category);
        PlaylistManager.setCurrentPlaylist(header);
        Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // Saved under PLAYLIST_FILENAME, the same name onCreate loads.
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private String stateText(AudioItem item) {
        if (cacheService == null) {
            return "";
        }
        // Checked before the state, so a downloaded entry reads as downloaded whatever state it
        // holds.
        if (cacheService.isDownloaded(item.url)) {
            return getString(R.string.state_downloaded);
        }
        CacheItem.CacheEntryState state = cacheService.getItem(item.url).state;
        if (state == CacheItem.CacheEntryState.QUEUED) {
            return getString(R.string.state_queued);
        } else if (state == CacheItem.CacheEntryState.DOWNLOADING) {
            return getString(R.string.status_downloading);
        } else if (state == CacheItem.CacheEntryState.ERROR) {
            return getString(R.string.state_error);
        }
        // READY and any other state fall through to "not downloaded".
        return getString(R.string.state_not_downloaded);
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's in-process LocalBinder, which hands back the service
            // object itself.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // Set on every bind, as the service is reached again after each onStart.
            cacheService.setCurrentCacheName(CACHE_NAME);
            // State texts are empty while unbound, so every row is redrawn once the service is
            // here.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's process goes away, not on unbindService.
            cacheService = null;
        }
    }

    private final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = PlaylistManager.getActionPrefix();
            // Both read the playlist from PlaylistManager's current playlist, not from the
            // broadcast's extras.
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                buildPlaylist();
            } else if ((prefix + "broadcast.ERROR").equals(action)) {
                stopAnimation();
            } else {
                // Each audio cache broadcast lands here and redraws every row to refresh the state
                // texts.
                adapter.notifyDataSetChanged();
            }
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            state = view.findViewById(R.id.track_state);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_track, parent, false);
            TrackHolder holder = new TrackHolder(view);
            // The position is read at click time, since the holder is rebound to other positions
            // as the list scrolls.
            view.setOnClickListener(v -> selectTrack(holder.getAdapterPosition()));
            return holder;
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.state.setText(stateText(item));
            // The activated state marks the selected row.
            holder.itemView.setActivated(position == selected);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
