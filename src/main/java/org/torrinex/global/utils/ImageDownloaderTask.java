package org.torrinex.global.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image in the background and hands the result to the callback on the main thread.
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, ImageDownloaderTask.DownloadResult> {

    private final ImageLoadedCallback callback;

    public ImageDownloaderTask(ImageLoadedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        String url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // An error status makes getInputStream throw, which is reported below.
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return new DownloadResult(url, bitmap, null);
            }
        } catch (Exception e) {
            return new DownloadResult(url, null, e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (callback != null) callback.onImageLoaded(result);
    }

    public interface ImageLoadedCallback {
        void onImageLoaded(DownloadResult result);
    }

    /**
     * The bitmap is null when the download or the decoding failed; the exception then tells why,
     * if there was one.
     */
    public static class DownloadResult {
        private final String url;
        private final Bitmap bitmap;
        private final Exception exception;

        public DownloadResult(String url, Bitmap bitmap, Exception exception) {
            this.url = url;
            this.bitmap = bitmap;
            this.exception = exception;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getException() {
            return exception;
        }

        public String getUrl() {
            return url;
        }
    }
}
