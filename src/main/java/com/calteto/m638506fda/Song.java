/*
 * Holds one history row's display strings; the history fragment fills the title, artist and
 * artwork URL and leaves the big image URL and time empty.
 */
package com.calteto.m638506fda;

public class Song {

    String title;
    String artist;
    String imageUrl;
    String bigImageUrl;
    String time;

    Song(String title, String artist, String imageUrl,String bigImageUrl, String time){
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
