/*
 * Offers an app update in a non-cancelable dialog, downloads the APK on a background thread while
 * a second dialog shows the percentage, then opens the package installer on the file. One shared
 * instance holds the activity passed to init and a downloading flag. showUpdateDialog leads to
 * download, which runs fetch off the main thread. Progress updates, closing the dialog, and then
 * either installing or showing a failure toast all go back to the main thread through
 * runOnUiThread.
 */
package com.belvolix.cloud.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.belvolix.cloud.R;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * App update: asks the user, downloads the APK into the app's external files
 * (Download/) with a progress dialog, then hands it to the package installer.
 * init(Activity) must be called before showUpdateDialog; dialogs belong to that activity.
 */
public class DownloadUtil {
    private static final String TAG = DownloadUtil.class.getSimpleName();
    private static final String AUTHORITY = "com.belvolix.cloud.fileprovider";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private static DownloadUtil instance;

    /**
     * A later init call replaces this activity; a download already started keeps the one it
     * captured.
     */
    private Activity mActivity;
    /**
     * This flag is only read or changed on the main thread: it is set in download and cleared
     * inside runOnUiThread callbacks. While it is true, further downloads are ignored.
     */
    private boolean downloading = false;

    public static synchronized DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * Must be called on the main thread. "立即更新" starts the download of apkUrl.
     */
    public void showUpdateDialog(final String apkUrl, String versionName, String desc) {
        // The activity is copied to a final local, so the click listener downloads with the
        // activity that showed the dialog even if init is called again.
        final Activity activity = mActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 V" + versionName)
                .setMessage(desc)
                .setCancelable(false)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        download(activity, apkUrl);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void download(final Activity activity, final String apkUrl) {
        // A second tap while a download runs returns without opening another progress dialog or
        // thread.
        if (downloading) {
            return;
        }
        downloading = true;

        View view = activity.getLayoutInflater().inflate(R.layout.layout_download_progress, null);
        final NumberProgressBar progressBar = view.findViewById(R.id.number_progress_download);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        final AlertDialog progressDialog = new AlertDialog.Builder(activity)
                .setTitle("正在下载")
                .setView(view)
                .setCancelable(false)
                .create();
        progressDialog.show();

        // Network and file work run on this plain thread; the progress bar and dialogs are only
        // touched through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File apkFile = null;
                try {
                    // getExternalFilesDir returns null when external storage is unavailable.
                    // Turning that into an IOException sends it down the same failure path as
                    // network errors.
                    File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (dir == null) {
                        throw new IOException("external storage not available");
                    }
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    // FileOutputStream overwrites any earlier file with the same name in this
                    // directory.
                    apkFile = new File(dir, apkFileName(apkUrl));
                    fetch(activity, apkUrl, apkFile, progressBar);
                    // A final copy is needed because apkFile is reassigned and the anonymous
                    // Runnable can only capture effectively final locals.
                    final File file = apkFile;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloading = false;
                            dismiss(activity, progressDialog);
                            install(activity, file);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    LogUtil.e(TAG, "download " + apkUrl + " failed: " + e);
                    // This removes a partially written file. apkFile is still null if the failure
                    // happened before a name was chosen.
                    if (apkFile != null) {
                        apkFile.delete();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloading = false;
                            dismiss(activity, progressDialog);
                            Toast.makeText(activity.getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Streams url into file, posting the percentage to progressBar. Without a Content-Length the
     * bar stays at 0 until the end.
     */
    private void fetch(Activity activity, String url, File file, final NumberProgressBar progressBar)
            throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response and its body on every exit, including the throw
        // below.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // Any non-2xx status fails the download with its code, and no file is written.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            // OkHttp reports -1 when the length is unknown, which the total > 0 check below skips.
            long total = body.contentLength();
            long done = 0;
            int lastPercent = 0;
            byte[] buf = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // The multiplication is done in long so large files cannot overflow. For
                        // example, 50,000 of 2,000,000 bytes gives 2.
                        final int percent = (int) (done * 100 / total);
                        // Only a change of percentage posts to the UI thread, so there are at most
                        // about 100 posts however many 8 KB reads occur.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(percent);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    private void install(Activity activity, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // From API 24 (Android 7.0) the APK is exposed through a content URI from the FileProvider
        // registered under AUTHORITY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, AUTHORITY, apkFile);
        } else {
            // Before 7.0 the installer only takes file:// URIs.
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, APK_MIME);
        // The read grant lets the installer open the content URI; NEW_TASK starts the installer in
        // its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private static void dismiss(Activity activity, AlertDialog dialog) {
        // Skips dismissing when the activity is already finishing or the dialog has already
        // closed.
        if (!activity.isFinishing() && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Last path segment of the URL, or "update.apk" when it has none.
     */
    private static String apkFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return (name == null || name.isEmpty()) ? "update.apk" : name;
    }
}
