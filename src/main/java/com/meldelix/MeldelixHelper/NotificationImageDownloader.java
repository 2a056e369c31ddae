/*
 * Loads the collapsed and expanded images for a notification on a background thread and hands both
 * bitmaps to a callback on the UI thread. For each image a local file path is tried first, and its
 * remote URL is fetched only when that path is absent, empty or yields no bitmap. Either bitmap
 * may reach the callback as null, since every load failure is printed and swallowed.
 */
package com.meldelix.MeldelixHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NotificationImageDownloader extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "NotificationImageDownloader";

    String collapsedImageUrl = null;
    String expandedImageUrl = null;
    String expandedImageLocalUrl = null;
    String collapsedImageLocalUrl = null;
    private Context currentContext = null;
    private INotificationImageDownloaderCallback callback = null;
    private Bitmap collapsedImage = null;
    private Bitmap expandedImage = null;

    public NotificationImageDownloader(Context currentContext, String collapsedImageUrl, String collapsedImageLocalUrl, String expandedImageUrl, String expandedImageLocalUrl, INotificationImageDownloaderCallback callback) {
        this.currentContext = currentContext;
        this.collapsedImageUrl = collapsedImageUrl;
        this.collapsedImageLocalUrl = collapsedImageLocalUrl;
        this.expandedImageUrl = expandedImageUrl;
        this.expandedImageLocalUrl = expandedImageLocalUrl;
        this.callback = callback;
        Log.d(TAG, "NotificationImageDownloader");
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.d(TAG, "doInBackground");
        // Without a callback the results could not be delivered, so no file or network work is
        // done, and onPostExecute also skips the call.
        if (callback == null) {
            return null;
        }
        // Both local reads share this one try, so an exception on the collapsed file, such as a
        // missing path, also skips the expanded file and leaves it to the URL fallback below.
        try {
            if(this.collapsedImageLocalUrl != null && !this.collapsedImageLocalUrl.isEmpty()){
                try (FileInputStream in = new FileInputStream(new File(this.collapsedImageLocalUrl))) { collapsedImage = BitmapFactory.decodeStream(in); }
            }
            if(this.expandedImageLocalUrl != null && !this.expandedImageLocalUrl.isEmpty()){
                try (FileInputStream in = new FileInputStream(new File(this.expandedImageLocalUrl))) { expandedImage = BitmapFactory.decodeStream(in); }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The null check makes the URL a fallback: a bitmap already decoded from disk is kept
            // and not downloaded again.
            if(collapsedImage == null && collapsedImageUrl != null && !collapsedImageUrl.isEmpty()) {
                URL url = new URL(collapsedImageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                // decodeStream returns null for data it cannot decode, so the callback then
                // receives null for this image.
                collapsedImage = BitmapFactory.decodeStream(connection.getInputStream());
                connection.disconnect();
            }
            // An IOException from the collapsed download jumps to the catch and leaves this
            // download unattempted too.
            if(expandedImage == null && expandedImageUrl != null && !expandedImageUrl.isEmpty()) {
                URL url = new URL(expandedImageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                expandedImage = BitmapFactory.decodeStream(connection.getInputStream());
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(TAG, "onPostExecute");
        if (callback != null) {
            callback.onDownloaded(collapsedImage, expandedImage);
        }
    }

    public interface INotificationImageDownloaderCallback {
        void onDownloaded(Bitmap collapsed, Bitmap expanded);
    }
}
