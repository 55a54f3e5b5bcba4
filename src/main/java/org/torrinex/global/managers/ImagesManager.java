/*
 * Makes sure a game's image files exist, either bundled in assets under images/ or saved in a
 * cross_images folder in the app files directory, and downloads the missing ones from the CDN or
 * files address given by SettingsManager. downloadGame is the public entry: it may show a progress
 * dialog and passes the list to downloadImages, which checks connectivity, adds the batch's names
 * to the shared downloading map and starts one task per missing file. Each task's callback saves
 * the bitmap as JPEG, marks its file loaded in the batch map and reports progress. When all files
 * are loaded, or any one fails, the batch leaves the downloading map and onComplete or onFailed is
 * called.
 */
package org.torrinex.global.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.utils.ImageDownloaderTask;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.R;

public class ImagesManager {

    private static ImagesManager sharedInstance = null;
    /**
     * Keys are the file names of batches still in progress; isGameImagesDownloading reads only the
     * keys, and the values are never updated here.
     */
    private Map<String, Boolean> downloading = Collections.synchronizedMap(new HashMap<>());

    private ImagesManager() {
    }

    public static ImagesManager getSharedInstance() {
        if (sharedInstance == null)
            sharedInstance = new ImagesManager();
        return sharedInstance;
    }

    private void downloadImages(Context context, String gameId, String[] urls, ImageDownloadComplete imageDownloadComplete) {
        // With no names, or when every file already exists, onComplete is called at once and
        // nothing is downloaded.
        if (urls != null && urls.length >= 1 && !checkExist(context, urls)) {
            if (!Utils.isOnline(context)) {
                Utils.showErrorDialog(context, new Error(context.getString(R.string.images_download_need_internet)));
                imageDownloadComplete.onFailed("online", null, null);
            } else {
                // Files already present start as true, so they count toward progress and
                // completion; with 3 names and 1 bundled, the count starts at 1 and two tasks are
                // started.
                HashMap<String, Boolean> imagesLoaded = new HashMap<>();
                for (String url : urls) {
                    imagesLoaded.put(url, checkExist(context, url));
                }
                downloading.putAll(imagesLoaded);
                for (String url : urls) {
                    if (!imagesLoaded.get(url))
                        downloadImage(context, imagesLoaded, url, imageDownloadComplete);
                }
            }
        } else {
            imageDownloadComplete.onComplete();
        }
    }

    private boolean checkExist(Context context, String[] urls) {
        boolean assetsExist = true;
        for (String url : urls) {
            if (!checkExist(context, url)) {
                assetsExist = false;
                break;
            }
        }
        return assetsExist;
    }

    private boolean checkExist(Context context, String url) {
        boolean assetsExist = false;
        try {
            // Bundled assets are checked first; opening and closing the stream is only a test of
            // existence.
            InputStream ims = context.getAssets().open("images/" + url);
            ims.close();
            assetsExist = true;
        } catch (IOException ignored) {
            // Not bundled in assets, look in the downloaded images folder
            File rootFile = Utils.getFilesDir(context);
            if(rootFile != null) {
                String root = rootFile.getAbsolutePath();
                File myDir = new File(root
                        + "/cross_images/");
                if (myDir.exists()) {
                    File imageFile = new File(myDir, url);
                    assetsExist = imageFile.exists();
                }
            }
        }
        return assetsExist;
    }

    private void downloadImage(Context context, HashMap<String, Boolean> imagesLoaded, String fileName, ImageDownloadComplete imageDownloadComplete) {
        // The CDN address is preferred and joined by plain concatenation; otherwise the files
        // address is checked by building a URL.
        if (SettingsManager.getSharedInstance().getCDNUrl() != null) {
            downloadFromUrl(context, SettingsManager.getSharedInstance().getCDNUrl() + fileName, imagesLoaded, fileName, imageDownloadComplete);
        } else {
            String urlString = null;
            try {
                URL url = new URL(SettingsManager.getSharedInstance().getFilesUrl() + fileName);
                urlString = url.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (urlString == null) {
                // A bad address clears the batch from the download map and reports the failure.
                removeUrlsFromDownloading(imagesLoaded);
                imageDownloadComplete.onFailed("bad_url", null, fileName);
            } else {
                downloadFromUrl(context, urlString, imagesLoaded, fileName, imageDownloadComplete);
            }
        }
    }

    private void downloadFromUrl(Context context, String url, HashMap<String, Boolean> imagesLoaded, String fileName, ImageDownloadComplete imageDownloadComplete) {
        // Reports the count of loaded files, not the count left.
        imageDownloadComplete.onProgress(loadedCount(imagesLoaded));
        ImageDownloaderTask.ImageLoadedCallback callback = result -> {
            if (result.getBitmap() == null) {
                removeUrlsFromDownloading(imagesLoaded);
                imageDownloadComplete.onFailed("zero_btm", result.getException(), result.getUrl());
            } else {
                try {
                    // A failure here, including a missing files directory, removes the whole batch
                    // and reports file_exc, so the file is never marked loaded.
                    String root = Utils.getFilesDir(context).getAbsolutePath();
                    File myDir = new File(root + "/cross_images/");
                    if (!myDir.exists()) {
                        myDir.mkdir();
                    }
                    File imageFile = new File(myDir, fileName);
                    // Any earlier file with the same name is replaced; the bitmap is always
                    // written as JPEG at quality 90.
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                    try (FileOutputStream out = new FileOutputStream(imageFile)) {
                        result.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                    }
                } catch (Exception e) {
                    removeUrlsFromDownloading(imagesLoaded);
                    imageDownloadComplete.onFailed("file_exc", e, result.getUrl());
                    e.printStackTrace();
                    return;
                }
                imagesLoaded.put(fileName, true);
                imageDownloadComplete.onProgress(loadedCount(imagesLoaded));
                // Completion is reached when every entry in the batch map is true; each task sets
                // only its own file, so the last one to finish fires onComplete.
                if (loadedCount(imagesLoaded) >= imagesLoaded.size()) {
                    removeUrlsFromDownloading(imagesLoaded);
                    imageDownloadComplete.onComplete();
                }
            }
        };
        new ImageDownloaderTask(callback).execute(url);
    }

    private void removeUrlsFromDownloading(HashMap<String, Boolean> imagesLoaded) {
        for (String url : imagesLoaded.keySet()) {
            downloading.remove(url);
        }
    }

    public boolean isGameImagesDownloading(List<String> imagesUrls) {
        boolean isGameImagesDownloading = false;
        for (String url : imagesUrls) {
            if (downloading.containsKey(url)) {
                isGameImagesDownloading = true;
                break;
            }
        }
        return isGameImagesDownloading;
    }

    private int loadedCount(HashMap<String, Boolean> imagesLoaded) {
        int loaded = 0;
        for (String url : imagesLoaded.keySet()) {
            if (imagesLoaded.get(url))
                loaded++;
        }
        return loaded;
    }

    private String getUnloaded(HashMap<String, Boolean> imagesLoaded) {
        // Returns the first name still marked false in the map's iteration order, or null when all
        // are loaded.
        String url = null;
        for (String key : imagesLoaded.keySet()) {
            if (!imagesLoaded.get(key)) {
                url = key;
                break;
            }
        }
        return url;
    }

    public boolean gameImagesLoaded(Context context, List<String> imagesUrls) {
        // True only when every name exists; an empty list counts as loaded.
        return checkExist(context, imagesUrls.toArray(new String[imagesUrls.size()]));
    }

    public void downloadGame(Activity activity, ProgressModel progressModel, boolean silent, ImageDownloadComplete complete) {
        List<String> imageUrls = progressModel.getImagesUrls();
        ProgressDialog dialog = !silent ? Utils.showProgressDialog(activity, activity.getString(R.string.downloading_images)) : null;
        ImagesManager.getSharedInstance().downloadImages(activity, progressModel.getRealGameIdString(), imageUrls.toArray(new String[imageUrls.size()]), new ImagesManager.ImageDownloadComplete() {
            // Each file of the batch may fail on its own; the batch's failure is reported once.
            private boolean failed = false;

            @Override
            public void onComplete() {
                Utils.dismissDialog(dialog);
                if (complete != null)
                    complete.onComplete();
            }

            @Override
            public void onFailed(String cause, Exception exception, String url) {
                if (failed) return;
                failed = true;
                Utils.dismissDialog(dialog);
                if (complete != null)
                    complete.onFailed(cause, exception, url);
            }

            @Override
            public void onProgress(int loaded) {
                // Percent for the dialog: 2 of 5 loaded gives 40.
                int progress = (int) (((float) loaded / imageUrls.size()) * 100);
                if (dialog != null) {
                    dialog.setProgress(progress);
                    dialog.setMessage(activity.getString(R.string.downloading_images) + " " + loaded + "/" + imageUrls.size());
                }
                if (complete != null)
                    complete.onProgress(loaded);
            }
        });
    }

    public void deleteGameImages(Context context, List<String> imagesUrls) {
        // Files are removed only when every image is present, and only from the files directory;
        // bundled assets stay untouched.
        if (ImagesManager.getSharedInstance().gameImagesLoaded(context, imagesUrls)) {
            for (String url : imagesUrls) {
                String root = Utils.getFilesDir(context).getAbsolutePath();
                File myDir = new File(root + "/cross_images/");
                if (myDir.exists()) {
                    File imageFile = new File(myDir, url);
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Callbacks for a batch download; onProgress receives the number of files loaded so far, and
     * url in onFailed names the file that failed.
     */
    public interface ImageDownloadComplete {
        void onComplete();

        void onFailed(String cause, Exception e, String url);

        void onProgress(int loaded);
    }
}
