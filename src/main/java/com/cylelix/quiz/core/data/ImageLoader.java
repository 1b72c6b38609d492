/*
 * Loads remote images as rounded drawables and keeps them in an in-memory cache reached through a
 * singleton. loadImage answers from the cache when it can, otherwise starts an AsyncTask that
 * downloads, decodes and caches the image before reporting to the listener. The flush and update
 * methods let callers drop or replace entries, all keyed by the URI's path. initImageLoader must
 * be called before sharedInstance is used.
 */
package com.cylelix.quiz.core.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.cylelix.quiz.core.utils.RoundedDrawable;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {

    private static ImageLoader sharedInstance;
    private boolean debugEnabled = false;
    private Context context;

    /**
     * Keyed by URI path only, so URIs that differ only in host or query share one entry.
     */
    private Map<String, Drawable> drawableCache;

    /**
     * A cache hit fires only onImageLoaded; a download fires onImageLoadingWillStart first and
     * then one of loaded, failed or cancelled.
     */
    public interface ImageLoaderListener {
        void onImageLoadingWillStart(URI imageUri);
        void onImageLoaded(URI imageUri, Drawable drawable);
        void onImageFailed(URI imageUri);
        void onImageLoadingCancelled(URI imageUri);
    }

    private ImageLoader(Context context, boolean debugEnabled) {
        this.context = context;
        this.debugEnabled = debugEnabled;

        // Downloads store into the cache from their background thread.
        this.drawableCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
    }

    /**
     * Each call replaces the instance, discarding the previous cache.
     */
    public static void initImageLoader(Context context, boolean debugEnabled) {
        sharedInstance = new ImageLoader(context, debugEnabled);
    }

    public static ImageLoader sharedInstance() {
        return sharedInstance;
    }

    public void flushCache() {
        drawableCache.clear();
    }

    public void flushCache(URI imageUri) {
        drawableCache.remove(imageUri.getPath());
    }

    public void updateCache(URI imageUri, Drawable drawable) {
        drawableCache.put(imageUri.getPath(), drawable);
    }

    /**
     * On a hit the listener is called on the caller's thread before this returns; on a miss this
     * returns at once and the listener is called later.
     */
    public void loadImage(final URI imageUri, final ImageLoaderListener listener) {

        Drawable image = drawableCache.get(imageUri.getPath());

        if (image != null) {
            listener.onImageLoaded(imageUri, image);
            if (debugEnabled) {
                Log.d("ImageLoader", "Cache it for "+imageUri);
            }

        } else {
            loadImageFromWeb(imageUri, listener);
            if (debugEnabled) {
                Log.d("ImageLoader", "Cache miss "+imageUri);
            }
        }
    }

    private void loadImageFromWeb(final URI imageUri, final ImageLoaderListener listener) {

        new AsyncTask<URI, Void, Drawable>() {

            // Runs on the main thread before the download starts.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.onImageLoadingWillStart(imageUri);
            }

            // Runs on a worker thread; any exception, such as a malformed URL or a network error,
            // yields null, which onPostExecute reports as a failure. A decoded image is cached
            // before returning, so a later loadImage for the same path is a hit.
            @Override
            protected Drawable doInBackground(URI... urls) {

                Drawable d = null;

                if (urls.length > 0) {
                    URI url = urls[0];
                    try {
                        InputStream inputStream = new URL(url.toString()).openStream();
                        // Wrapped so that skip calls made while decoding advance as far as asked.
                        InputStream pis = new PatchInputStream(inputStream);
                        Bitmap bitmap = BitmapFactory.decodeStream(pis);
                        pis.close();
                        d = new RoundedDrawable(bitmap);
                        drawableCache.put(url.getPath(), d);
                    } catch (Exception e) {
                        if (debugEnabled) {
                            Log.e("ImageDownloader", e.getMessage(), e);
                        }
                        d = null;
                    }
                }

                return d;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                listener.onImageLoadingCancelled(imageUri);
            }

            // Runs on the main thread with the background result.
            @Override
            protected void onPostExecute(Drawable drawable) {
                if (drawable != null) {
                    listener.onImageLoaded(imageUri, drawable);
                } else {
                    listener.onImageFailed(imageUri);
                }
            }

        }.execute(imageUri);
    }

    // Repeats skip() until n bytes are skipped or the underlying stream stops advancing
    private static class PatchInputStream extends FilterInputStream {
        public PatchInputStream(InputStream in) {
            super(in);
        }

        /**
         * Example: skip(100) where the inner stream skips 40 and then 60 returns 100; if it skips
         * 40 and then 0, the loop stops and returns 40. An n of zero or less returns 0 without
         * touching the inner stream.
         */
        @Override
        public long skip(long n) throws IOException {
            long skipped = 0L;
            while (skipped < n) {
                long skippedNow = this.in.skip(n-skipped);
                if (skippedNow == 0L) break;
                skipped += skippedNow;
            }
            return skipped;
        }

    }

}
