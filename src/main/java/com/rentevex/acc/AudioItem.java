package com.rentevex.acc;

/**
 * One track of a {@link Playlist}. The url is where the track is downloaded from and also its
 * key in the audio cache.
 */
public class AudioItem {
    public String url;
    public String title;
    public String description;
    public String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
