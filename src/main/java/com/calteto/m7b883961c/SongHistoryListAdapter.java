/*
 * Shows a list of Song objects as rows of the song_item layout in an Android list view. getView
 * reuses a recycled row or inflates one, fills its title, artist and time, and has the shared
 * ImageLoader show the song's picture with the avatar drawable as placeholder. The adapter reads
 * the caller's list directly, so rows follow that list's current contents.
 */
package com.calteto.m7b883961c;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;
    public ImageLoader imageLoader;
    
    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader();
        imageLoader.clearCache(); // CLEAN – deletes cached pictures
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when songs are inserted or removed.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
          view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        // On an out-of-range position or a null song the row is returned untouched, so a recycled
        // row keeps the previous song's text and image.
        if (position < getCount()) {
        	Song s = getSong(position);

	        if(s != null)
	        {
		        // заполняем View в пункте списка данными песни:
		        ((TextView) view.findViewById(R.id.songTitle)).setText(s.title);
		        ((TextView) view.findViewById(R.id.songArtist)).setText(s.artist);
		        ((TextView) view.findViewById(R.id.songTime)).setText(s.time);
		        
				ImageView songImage=view.findViewById(R.id.songImage);
				imageLoader.DisplayImage(s.imageUrl, songImage, R.drawable.avatar);
	        }
        }
        return view;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    Song getSong(int position) {
        return ((Song) getItem(position));
    }
}
