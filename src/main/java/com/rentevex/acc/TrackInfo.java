package com.rentevex.acc;

/**
 * What {@link TrackInfoLoader} found out about a track: the path of its downloaded file, or null
 * when it is not downloaded.
 */
final class TrackInfo {
    final String path;

    TrackInfo(String path) {
        this.path = path;
    }

    boolean isDownloaded() {
        return path != null;
    }
}
