package org.torrinex.global.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.TypedValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.QuestionModel;
import org.torrinex.skanwords.CustomApplication;
import org.torrinex.skanwords.R;

/**
 * Static helpers shared by the whole app: callbacks, connectivity, dialogs, plurals, files and
 * images, sharing and the progress string codecs.
 */
public class Utils {

    private static final Random random = new Random();

    private Utils() {
    }

    public interface OperationObserver<T> {
        void onSuccess(T result);

        void onFailure(Object failure);
    }

    /**
     * An observer whose callbacks callOperationObserver delivers on the main looper, whatever
     * thread finished the operation.
     */
    public abstract static class OperationObserverMainThread<T> implements OperationObserver<T> {
    }

    public static <T> void callOperationObserver(final OperationObserver<T> observer, final T result, final boolean success, final Object failure) {
        if (observer == null) return;
        Runnable call = () -> {
            if (success) {
                observer.onSuccess(result);
            } else {
                observer.onFailure(failure);
            }
        };
        if (observer instanceof OperationObserverMainThread) {
            new Handler(Looper.getMainLooper()).post(call);
        } else {
            call.run();
        }
    }

    public interface GeneralCallback<T> {
        void onDone(T result);
    }

    /**
     * Posted sticky by CustomApplication whenever the connection changes.
     */
    public static class NetworkChangeEvent {
        private final boolean available;

        public NetworkChangeEvent(boolean available) {
            this.available = available;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static ProgressDialog showProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Accepts null, for callers that showed no dialog.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void showErrorDialog(Context context, Error error) {
        showErrorDialog(context, error, null);
    }

    public static void showErrorDialog(Context context, Error error, DialogInterface.OnClickListener listener) {
        showMessageDialog(context, context.getString(R.string.error_title), error.getMessage(), listener);
    }

    public static void showMessageDialog(Context context, String title, String message) {
        showMessageDialog(context, title, message, null);
    }

    /**
     * A null title shows the message alone; the listener runs on the OK button.
     */
    public static void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(title);
        adb.setMessage(message);
        adb.setPositiveButton(context.getString(R.string.ok_button_name), listener);
        adb.show();
    }

    /**
     * Russian plural: one for 1, 21, 31..., few for 2-4, 22-24..., many for the rest, 11-14
     * included.
     */
    public static int spellVariantForNumber(int number, int one, int few, int many) {
        int n = Math.abs(number) % 100;
        if (n >= 11 && n <= 14) return many;
        n = n % 10;
        if (n == 1) return one;
        if (n >= 2 && n <= 4) return few;
        return many;
    }

    /**
     * Root of the downloaded question images, kept in its cross_images folder.
     */
    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The image of a picture question: bundled in assets images/, else downloaded into
     * rootDir/cross_images/ (see ImagesManager), else the question's own encoded data. Null when
     * none is there.
     */
    public static Bitmap getQuestionImageBitmap(String rootDir, QuestionModel question) {
        String url = question.getFileUrl(null);
        if (url != null) {
            try (InputStream ims = CustomApplication.getInstance().getAssets().open("images/" + url)) {
                return BitmapFactory.decodeStream(ims);
            } catch (IOException ignored) {
                // not bundled, look in the downloaded images
            }
            File file = new File(rootDir + "/cross_images/", url);
            if (file.exists()) {
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }
        String encoded = question.getFileEncoded();
        if (encoded != null) {
            byte[] data = Base64.decode(encoded, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;
    }

    /**
     * Opens the system share chooser; a null text shares the app's share text and link.
     */
    public static void sharePost(Activity activity, String text) {
        if (text == null) {
            text = SettingsManager.getSharedInstance().getShareText() + "\n" + SettingsManager.getSharedInstance().getShareUrlFull();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_button_title)));
    }

    /**
     * Language code of the device, e.g. "ru" or "en".
     */
    public static String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * True with the given chance in percent: 30 is true about 3 times in 10.
     */
    public static boolean checkChance(int percent) {
        return random.nextInt(100) < percent;
    }

    public static int getPixelsFromDp(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Inverse of ProgressModel.getAnswers: one single-letter string per char, a space (an empty
     * cell) back to null; null gives an empty array.
     */
    public static String[] getArrayFromString(String string) {
        if (string == null) string = "";
        String[] array = new String[string.length()];
        for (int i = 0; i < string.length(); i++) {
            array[i] = string.charAt(i) == ' ' ? null : String.valueOf(string.charAt(i));
        }
        return array;
    }

    /**
     * Inverse of ProgressModel.getHints: '.' is a used hint, '-' an unused one; null gives an
     * empty array.
     */
    public static boolean[] getBoolArrayFromString(String string) {
        if (string == null) string = "";
        boolean[] array = new boolean[string.length()];
        for (int i = 0; i < string.length(); i++) {
            array[i] = string.charAt(i) == '.';
        }
        return array;
    }

    public static <T> T[] concatenate(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
