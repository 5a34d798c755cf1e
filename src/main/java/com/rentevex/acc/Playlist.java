package com.rentevex.acc;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String author;
    public String version;
    public String description;
    public String category;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes one playlist file in the app's files directory. The file is text: the
     * first line is the header as a JSON object (with "date", the time it was saved), then one
     * JSON object a line for each track.
     */
    public static class PlaylistFile {
        public enum LoaderState {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        // set to CANCELLED from the main thread while the worker thread loads
        public volatile LoaderState state = LoaderState.PENDING;
        // when the file was saved, in milliseconds since the epoch
        public long date;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Read the named file. Stops early, leaving the state CANCELLED, when cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when it can't be read or is damaged
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                if (line == null) {
                    throw new IOException("Empty playlist file " + filename);
                }
                JSONObject header = new JSONObject(line);
                Playlist loaded = new Playlist(header.getString("id"), string(header, "name"));
                loaded.author = string(header, "author");
                loaded.version = string(header, "version");
                loaded.description = string(header, "description");
                loaded.category = string(header, "category");
                long loadedDate = header.getLong("date");
                while ((line = reader.readLine()) != null) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    JSONObject track = new JSONObject(line);
                    loaded.tracks.add(new AudioItem(track.getString("url"), string(track, "title"),
                            string(track, "description"), string(track, "type")));
                }
                playlist = loaded;
                date = loadedDate;
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Damaged playlist file " + filename, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * @return the playlist loaded or given, or null
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Write the playlist to the named file, dated now. A save is not cut short by a cancel,
         * so no half-written file is left.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                long now = System.currentTimeMillis();
                JSONObject header = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("author", playlist.author)
                        .put("version", playlist.version)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("date", now);
                writer.write(header + "\n");
                for (AudioItem track : playlist.tracks) {
                    writer.write(new JSONObject()
                            .put("url", track.url)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type) + "\n");
                }
                date = now;
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Can't write playlist " + filename, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        // a cancel is kept: it is not overwritten by the loader's own progress
        private boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        private static String string(JSONObject object, String key) throws JSONException {
            return object.isNull(key) ? null : object.getString(key);
        }
    }

    /**
     * Builds a playlist from four parallel arrays of track files, titles, descriptions and types,
     * under the header given. Can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        private final String id;
        public String name;
        public String author;
        public String version;
        public String description;
        public String category;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Add one track for each file; a title, description or type missing from its array is
         * left null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistFile.LoaderState.PENDING) {
                state = PlaylistFile.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.author = author;
            playlist.version = version;
            playlist.description = description;
            playlist.category = category;
            playlist.tracks.addAll(tracks);
            state = PlaylistFile.LoaderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }
    }
}
