/*
 * Adapts a list of Song objects to list rows, filling each row with the song's title, artist, time
 * and image. The adapter keeps a reference to the caller's list rather than a copy, and getView
 * reuses recycled rows before reading the song at the given position.
 */
package com.calteto.m638506fda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter
{
    Context ctx;
    LayoutInflater lInflater;
    public ImageLoader imageLoader;
    ArrayList<Song> objects;

    SongHistoryListAdapter(Context context, ArrayList<Song> songsList){
        ctx = context;
        objects = songsList;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader();
        // The image loader's cache is cleared once, when the adapter is built.
        imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so it follows a song only while the list order stays the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate( R.layout.song_item, parent, false);
        }

        Song song = null;

        // A position past the end leaves song null, so the row comes back with whatever a recycled
        // view already showed.
        if(position < getCount()){
            song = getSong(position);
        }

        if (song != null) {
            // заполняем View в пункте списка данными из Song
            ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
            ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
            ((TextView) view.findViewById(R.id.songTime)).setText(song.time);
            // R.drawable.avatar is the fallback image passed to the loader with the song's URL.
            imageLoader.DisplayImage(song.imageUrl,
                                                view.findViewById(R.id.songImage),
                                                R.drawable.avatar);
        }

        return view;
    }

    // Song по позиции
    Song getSong(int position) {
        return ((Song) getItem(position));
    }
}
