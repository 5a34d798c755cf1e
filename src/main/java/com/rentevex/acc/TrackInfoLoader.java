package com.rentevex.acc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds out on a worker thread whether a track's downloaded file is there and can be read, and
 * answers its {@link LoadCallback} on that thread.
 */
final class TrackInfoLoader {
    static final int ERROR_FILE_NOT_FOUND = -1;
    static final int ERROR_UNREADABLE = -3;

    interface LoadCallback {
        void onLoaded(TrackInfo info);

        void onError(String message, int code);
    }

    // one thread for all loaders, so requests are answered in the order made
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * @param path      the downloaded file, or null when the track is not downloaded
     * @param onFailure runs after {@link LoadCallback#onError}
     */
    void load(final String path, final LoadCallback callback, final Runnable onFailure) {
        EXECUTOR.execute(() -> {
            if (path == null) {
                callback.onLoaded(new TrackInfo(null));
                return;
            }
            File file = new File(path);
            if (!file.exists()) {
                callback.onError(path, ERROR_FILE_NOT_FOUND);
                onFailure.run();
                return;
            }
            try (FileInputStream in = new FileInputStream(file)) {
                in.read();
            } catch (IOException e) {
                callback.onError(path, ERROR_UNREADABLE);
                onFailure.run();
                return;
            }
            callback.onLoaded(new TrackInfo(path));
        });
    }
}
