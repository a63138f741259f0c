/*
 * Sets each ImageView to the bitmap for a URL: a cached bitmap at once, otherwise a placeholder
 * plus one new thread per call that downloads and decodes the image, stores it in the MemoryCache
 * and posts it to the main thread. The view's tag holds the URL requested most recently and the
 * post checks it. A view reused for another URL before the download ends therefore keeps its newer
 * image. An empty URL, a decode that gives null, or an IOException leaves the placeholder showing.
 */
package com.calteto.m7b883961c;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows images by URL in ImageViews: from the cache at once, else downloaded on a background
 * thread while the view shows a placeholder.
 */
public class ImageLoader {

    private final MemoryCache memoryCache = new MemoryCache();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void clearCache() {
        memoryCache.clear();
    }

    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        // The tag marks the URL that a recycled row's view waits for.
        imageView.setTag(url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(placeholder);
        // An empty URL means no artwork: the placeholder stays and no thread starts.
        if (url.isEmpty()) {
            return;
        }
        new Thread() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream input = connection.getInputStream();
                    final Bitmap downloaded = BitmapFactory.decodeStream(input);
                    input.close();
                    if (downloaded == null) {
                        return;
                    }
                    // Cached before posting, so a later call for the same URL hits the cache even
                    // if this view has since moved on.
                    memoryCache.put(url, downloaded);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(downloaded);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
