/*
 * Runs playlist load, expand and save jobs as an IntentService, one intent at a time on its worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, so the static queries can read progress from any
 * context without a service instance. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later EXPAND and SAVE intents work on, so a LOAD or setCurrentPlaylist
 * must supply one first. A CANCEL intent is acted on in onStartCommand on the main thread, where
 * it flags the running loader or expander and stops the service.
 */
package com.rentevex.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617418491_b280473c29_PlaylistManager extends IntentService
{
   /**
    * Static, so it outlives a single service instance and is shared with callers through
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
    * the main thread to cancel it.
    */
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
    * use it.
    */
   private LocalBroadcastManager broadcastManager;
   private volatile Playlist.PlaylistFile playlistLoader;
   /**
    * Set only by a CANCEL in onStartCommand and not cleared in this class, so any later LOAD or
    * EXPAND handled by the same instance also ends as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
    * it for the STATUS extra, and onDestroy reads it to spare a running save.
    */
   private volatile PlaylistStatus status;

   public Audioplayer_1617418491_b280473c29_PlaylistManager()
   {
      super("Audioplayer_1617418491_b280473c29_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, which only applies positive
    * ages; an intent without the extra gets 24 hours instead.
    */
   static Intent createLoadIntent(Context context, String fileName)
   {
      Intent intent = new Intent("com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager.action.LOAD", null, context, Audioplayer_1617418491_b280473c29_PlaylistManager.class);
      intent.putExtra("com.rentevex.acc.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.rentevex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the file is stale, missing, unreadable, failed or cancelled. A cancel sets
    * no status here, so the caller's LOADING stays in place.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis)
   {
      Playlist playlist = null;
      // Kept in a field so a CANCEL or onDestroy on the main thread can mark this load cancelled
      // while it runs.
      this.playlistLoader = new Playlist.PlaylistFile();
      if(this.playlistLoader != null) {
         PlaylistStatus errorStatus;
         try {
            // The time is taken before reading, so the time spent loading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            if(this.playlistLoader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            } else if(!this.playlistLoader.isCancelled()) {
               // Example: with maxAgeMillis 86400000 and a file dated 90000000 ms before now, age
               // is 90000000, above the limit, so the result is STALE.
               long age = now - this.playlistLoader.date;
               // A positive max age rejects files older than it or stamped in the future
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.playlistLoader.toPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
               AudioService.onPlaylistLoaded(playlist);
            }

            return playlist;
         } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         // One status is stored for either exception, and null is then returned.
         this.setStatus(errorStatus);
      }

      return playlist;
   }

   /**
    * Reads the persisted status, falling back to UNKNOWN when no status has been stored yet;
    * values are written by persistStatus with name(), which valueOf maps back.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper)
   {
      PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager", Context.MODE_PRIVATE);
      PlaylistStatus result;
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      } else {
         result = defaultStatus;
      }

      return result;
   }

   /**
    * Keeps the field and the preferences in step; callers set the status before broadcastError
    * because that broadcast reads the field.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      this.status = newStatus;
      this.persistStatus("STATUS", newStatus);
   }

   private void persistStatus(String key, PlaylistStatus value)
   {
      SharedPreferences preferences = this.getSharedPreferences("com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so a readStatus from another component right after sees
            // the new value.
            editor.commit();
         }
      }

   }

   /**
    * Same preferences name that readStatus and persistStatus use, so other code can open the same
    * file.
    */
   public static String getPrefsName()
   {
      return "com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager";
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName)
   {
      // A null playlist, a null name or "" skips to ERROR_SAVING; with "" the error broadcast
      // still carries FILENAME, with null it is left out.
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The field now holds the saver, so a CANCEL can flag it, while onDestroy leaves it alone
         // because the status is SAVING.
         this.playlistLoader = new Playlist.PlaylistFile(playlist);
         if(this.playlistLoader == null) {
            return;
         }

         try {
            this.playlistLoader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // Reached for bad input or after an IOException, since a successful save returns early.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Goes by the persisted status rather than a service field, so it can be called from any
    * ContextWrapper.
    */
   static boolean isExpanding(ContextWrapper wrapper)
   {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True only for LOADING or EXPANDING.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   /**
    * True only for SAVING or EXPANDING.
    */
   static boolean isSavingOrExpanding(ContextWrapper wrapper)
   {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   private void broadcastPlaylistSaved(String fileName)
   {
      Intent intent = new Intent();
      intent.setAction("com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.rentevex.acc.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastError(String fileName, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.rentevex.acc.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.rentevex.acc.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.rentevex.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onDestroy()
   {
      // A pending or running loader is marked cancelled unless the status is SAVING, so a save in
      // progress is not flagged.
      if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
         this.playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null) {
         String action = intent.getAction();
         if("com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the name is checked, so a missing name goes LOADING then
            // ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.rentevex.acc.PlaylistManager.extra.FILENAME");
            // The 86400000 default, 24 hours, applies only when the extra is absent;
            // createLoadIntent always sets 0.
            long maxAgeMillis = intent.getLongExtra("com.rentevex.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Any cancel flag wins, even when loadPlaylist returned a playlist because the
               // cancel came after reading finished.
               if(this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
                  return;
               }

               if(loaded != null) {
                  if(loaded != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is set before sending, so receivers that call
                     // getCurrentPlaylist get the new playlist.
                     currentPlaylist = loaded;
                     loadedIntent.putExtra("com.rentevex.acc.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.rentevex.acc.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  }

                  return;
               }

               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The STATUS extra carries the reason set by loadPlaylist, such as STALE or
               // NOT_FOUND.
               notLoadedIntent.putExtra("com.rentevex.acc.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.rentevex.acc.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
         }

         if("com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Works on a snapshot of currentPlaylist, so a setCurrentPlaylist during expansion
            // does not change the source.
            Playlist current = currentPlaylist;
            if(current != null) {
               String playlistId = current.id;
               boolean saveAfterExpanding = false;
               // All four IDs must name string-array resources; getStringArray throws
               // Resources.NotFoundException for an unknown ID such as the default 0, and nothing
               // here catches it.
               int filesResId = intent.getIntExtra("com.rentevex.acc.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.rentevex.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.rentevex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.rentevex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.rentevex.acc.PlaylistManager.extra.FILENAME");
               // A null name passes this test because "".equals(null) is false; savePlaylist then
               // ends in ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.rentevex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               }

               Playlist expanded;
               // The cancel flag is checked before any resource is read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
                  expanded = null;
                  return;
               } else if(current != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // Stored in the field so a CANCEL can call cancel() while addTracks and build
                     // run.
                     this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                     if(this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        // The expanded playlist keeps the current id and name and copies its
                        // description, author and category.
                        expander.description = current.description;
                        expander.author = current.author;
                        expander.category = current.category;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // Catches a cancel that arrived during build; it is reported with the id captured
               // before expansion.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // Listeners get the expanded playlist, ahead of currentPlaylist being
                  // switched to it.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.rentevex.acc.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  if(saveAfterExpanding) {
                     // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the persisted
                     // EXPANDED is overwritten.
                     this.savePlaylist(expanded, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }

               return;
            }

            // Reached when no current playlist exists to expand.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is also set inside savePlaylist; a null currentPlaylist ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.rentevex.acc.PlaylistManager.extra.FILENAME"));
            return;
         }

         // Cancelling is handled in onStartCommand
         if("com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager.action.CANCEL".equals(action)) {
            return;
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread as soon as the intent arrives, while onHandleIntent
      // waits its turn in the queue, so the cancel reaches the job already running.
      if(intent != null && "com.rentevex.acc.Audioplayer_1617418491_b280473c29.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistLoader != null) {
            this.playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         // stopSelf() without an ID stops the service even if other intents are still queued.
         this.stopSelf();
      }

      // super still queues the CANCEL intent, which onHandleIntent then passes over.
      return super.onStartCommand(intent, flags, startId);
   }
}
