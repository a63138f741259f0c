/*
 * Shows the recently played songs, fetched again each time the fragment resumes. A background
 * thread reads the "History" response, splits every "Artist - Song" title into artist and title,
 * and builds a new list of Song objects. That list then replaces the contents of the list shared
 * with the adapter, on the UI thread. In live mode each song also gets its small artwork URL;
 * otherwise only the title is kept.
 */
package com.calteto.m7b883961c;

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

    SongHistoryListAdapter songHistoryListAdapter;
    /**
     * The adapter holds this same list object, so changes to it show up after
     * notifyDataSetChanged.
     */
    ArrayList<Song> songs = new ArrayList<Song>();
    View rootView;
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is kept so that the worker thread can post results back to the UI thread.
        if (context instanceof Activity){
            activity=(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Every resume starts a new fetch, so the list stays current after returning to this
        // screen.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        ListView listView = rootView.findViewById(R.id.lvMain);
        listView.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {

        // The request runs off the main thread; only the list swap goes back to the UI thread.
        Thread historyThread = new Thread() {
            public void run() {
                JSONObject jsonResults = APIManager.getDataFromServer("History");
                final ConfigSingleton config = ConfigSingleton.getInstance();
                if (jsonResults != null) {
                    try {
                        JSONArray tracks = jsonResults.getJSONArray("tracks");
                        // The tracks are read into a new list, so if a key is missing, the old
                        // list stays.
                        final ArrayList<Song> loaded = new ArrayList<Song>();
                        for (int i = 0; i < tracks.length(); i++) {
                            JSONObject track = tracks.getJSONObject(i);
                            String combinedTitle = track.getString("title");
                            String title = "";
                            String artist = "";
                            if (!combinedTitle.contains(" - ")) {
                                title = track.getString("title");
                            } else {
                                // "Artist - Song" gives artist "Artist" and title "Song"; any
                                // parts after the second are dropped.
                                String[] nameArtist = track.getString("title").split(" - ");
                                switch (nameArtist.length) {
                                    case 0:
                                        break;
                                    case 1:
                                        title = nameArtist[0];
                                        break;
                                    default:
                                        artist = nameArtist[0];
                                        title = nameArtist[1];
                                        break;
                                }
                            }
                            // Only live mode reads "artwork_url", so a missing key there throws
                            // and keeps the old list; other modes store empty strings for the
                            // URLs.
                            if (config.getLive()) {
                                loaded.add(new Song(title,  artist,track.getString("artwork_url"), "",""));
                            } else {
                                loaded.add(new Song(title,  "", "", "",""));
                            }
                        }
                        // The adapter's list is changed and notified on the UI thread.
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
        historyThread.start();
    }
}
