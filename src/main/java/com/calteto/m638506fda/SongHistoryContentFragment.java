/*
 * Shows the station's recent tracks in a list. Each time the fragment resumes, a background thread
 * fetches the History JSON, splits each track title into song and artist, and builds Song entries,
 * with artwork only when the station is live. The new entries then replace the adapter's shared
 * list on the UI thread, through the Activity captured in onAttach.
 */
package com.calteto.m638506fda;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

    View view;
    SongHistoryListAdapter songHistoryListAdapter;
    Activity activity;

    ArrayList<Song> songs = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is set only when the context is an Activity; getHistory posts its results
        // through it.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.song_history, container, false);

        initListView();


        return view;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // The history is fetched again on every resume, for example on returning from another
        // screen.
        getHistory();
        super.onResume();
    }

    private void initListView(){
        // The adapter wraps the songs list itself, so changes to songs appear once
        // notifyDataSetChanged runs.
        songHistoryListAdapter = new SongHistoryListAdapter(view.getContext(), songs);

        ListView listView = view.findViewById(R.id.lvMain);

        listView.setAdapter(songHistoryListAdapter);
    }

    private void getHistory(){
        Thread thread = new Thread(){
            @Override
            public void run() {
                // The network call runs on this background thread; a null result leaves the list
                // as it was.
                JSONObject obj = APIManager.getDataFromServer("History");

                ConfigSingleton config = ConfigSingleton.getInstance();

                if(obj != null){
                    try {
                        // A JSONException, such as a missing "tracks" array or "title", drops the
                        // whole refresh and keeps the previous list.
                        JSONArray array = obj.getJSONArray("tracks");

                        // Filled here, then put in the adapter's list on the UI thread.
                        final ArrayList<Song> loaded = new ArrayList<>();

                        for(int index = 0; index < array.length(); index++){
                            JSONObject currTrack = array.getJSONObject(index);
                            String songName;
                            String artist;

                            // Same split as the notification: "A - B" gives song "B" and artist
                            // "A", and "A - " an empty song. Without " - ", the whole title is
                            // the song.
                            if(!(currTrack.getString("title").contains(" - "))){
                                songName = currTrack.getString("title");
                                artist = "";
                            }else{
                                String[] title = currTrack.getString("title").split(" - ", -1);
                                songName = title[1];
                                artist = title[0];
                            }

                            if(config.getLive()){
                                // Only a live station supplies artwork_url as the image URL; the
                                // big image URL and time stay empty in both cases.
                                loaded.add(new Song(songName, artist, currTrack.getString("artwork_url"), "", ""));
                            }else{
                                loaded.add(new Song(songName, artist, "", "", ""));
                            }
                        }

                        // The list and notifyDataSetChanged change together on the UI thread, so
                        // the list view never sees a change it was not told of. Cleared before
                        // refilling so repeated resumes do not duplicate rows.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(loaded);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });



                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        thread.start();
    }

}
