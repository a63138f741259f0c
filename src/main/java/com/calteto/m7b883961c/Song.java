/*
 * Holds one history entry; the constructor takes time last, but the fields store it by name.
 */
package com.calteto.m7b883961c;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
