/*
 * Downloads a URL with one shared OkHttp client, either into a decoded Bitmap or into a file, and
 * reports each outcome on the main thread through OnDownloadListener. download enqueues the call,
 * and its callback runs on an OkHttp worker thread. That callback decodes or saves the body, then
 * hands the result to post, where null means failure. save posts one progress update per chunk
 * before the final result is posted to the same main-thread Handler, so all onDownloading calls
 * arrive ahead of success. installApk stands apart: it opens the package installer for a saved
 * apk, or first sends the user to the install-unknown-apps setting.
 */
package com.belbelor.emicaone.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.jessyan.progressmanager.body.ProgressInfo;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadUtils {
    /**
     * Eager singleton, so every download shares one OkHttpClient and its connection pool and
     * thread pool.
     */
    private static final DownloadUtils downloadUtils = new DownloadUtils();
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public static DownloadUtils getInstance() {
        return downloadUtils;
    }

    /**
     * All three callbacks run on the main thread. onDownloadSuccess gets a Bitmap from
     * downloadBitmap or the written File from downloadApk.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess(Object obj);

        void onDownloading(ProgressInfo progressInfo);

        void onDownloadFailed();
    }

    /**
     * A null file makes download decode the body as an image instead of saving it.
     */
    public void downloadBitmap(String url, OnDownloadListener listener) {
        download(url, null, listener);
    }

    public void downloadApk(String url, String dir, String fileName, OnDownloadListener listener) {
        download(url, new File(dir, fileName), listener);
    }

    private void download(String url, final File file, final OnDownloadListener listener) {
        // Built per download on the main looper, so results reach the listener on the UI thread
        // even though OkHttp calls back on its own threads.
        final Handler handler = new Handler(Looper.getMainLooper());
        okHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors such as a refused connection become a null result, which post
                // turns into onDownloadFailed.
                post(handler, listener, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Object result = null;
                // Try-with-resources closes the body on every path, including error statuses whose
                // body is never read.
                try (ResponseBody body = response.body()) {
                    // A non-2xx status such as 404 leaves result null, so it is reported as a
                    // failure.
                    if (response.isSuccessful()) {
                        // BitmapFactory returns null for bytes it cannot decode, and that null
                        // also ends in onDownloadFailed.
                        result = file == null ? BitmapFactory.decodeStream(body.byteStream()) : save(body, file, handler, listener);
                    }
                } catch (IOException ignored) {
                    // result 为 null：onDownloadFailed
                }
                // Outside the try, so success, an error status and an IOException each end in
                // exactly one final callback.
                post(handler, listener, result);
            }
        });
    }

    private File save(ResponseBody body, File file, Handler handler, final OnDownloadListener listener) throws IOException {
        // The boolean result is not checked; if the folder cannot be created, the FileOutputStream
        // below throws and the download reports failure.
        file.getParentFile().mkdirs();
        final ProgressInfo progressInfo = new ProgressInfo();
        // OkHttp gives -1 here when the server sends no length, so listeners must not assume a
        // positive total.
        progressInfo.setContentLength(body.contentLength());
        byte[] buffer = new byte[8192];
        long total = 0;
        try (InputStream is = body.byteStream(); OutputStream os = new FileOutputStream(file)) {
            for (int len; (len = is.read(buffer)) != -1; ) {
                os.write(buffer, 0, len);
                // The same ProgressInfo object is posted every time, so a listener reads whatever
                // byte count it holds when the Runnable runs, which may already be past that
                // chunk. A 100000-byte body gives at least 13 posts, since 100000 / 8192 rounds up
                // to 13.
                progressInfo.setCurrentBytes(total += len);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloading(progressInfo);
                    }
                });
            }
        }
        // The File, not its path, becomes the onDownloadSuccess argument.
        return file;
    }

    /**
     * Null is the only failure signal, so any non-null result, a Bitmap or a File, counts as
     * success.
     */
    private static void post(Handler handler, final OnDownloadListener listener, final Object result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    listener.onDownloadFailed();
                } else {
                    listener.onDownloadSuccess(result);
                }
            }
        });
    }

    // 无安装权限时先申请，结果回到 MainActivity.onActivityResult(10086)
    public static void installApk(Context context, String path) {
        // From Android O the user must allow this app to install packages. Without that permission
        // the method stops after opening the setting, and the caller must call it again when the
        // result comes back. That branch casts context, so context must be an Activity there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
            ((Activity) context).startActivityForResult(intent, 10086);
            return;
        }
        // The authority must match the FileProvider declared for the app, and the file must lie
        // under one of its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. NEW_TASK lets a non-Activity
        // context start it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
