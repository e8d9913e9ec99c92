package com.calteto.m638506fda;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows images by URL in ImageViews: the placeholder at once, the image once it has loaded off
 * the main thread.
 */
public class ImageLoader {

    private final MemoryCache memoryCache = new MemoryCache();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void clearCache() {
        memoryCache.clear();
    }

    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        // A recycled row's view may be given another URL before a load ends: the tag keeps the last.
        imageView.setTag(url);
        imageView.setImageResource(placeholder);
        if (url == null || url.isEmpty()) {
            return;
        }
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try (InputStream input = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    if (bitmap == null) {
                        return;
                    }
                    memoryCache.put(url, bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
