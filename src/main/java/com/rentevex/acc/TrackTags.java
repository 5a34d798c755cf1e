package com.rentevex.acc;

/**
 * The tags read from a downloaded track's file.
 */
final class TrackTags {
    final String artist;
    final String album;
    final String year;

    TrackTags(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
