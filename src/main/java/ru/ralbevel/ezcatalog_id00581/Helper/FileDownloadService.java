/*
 * Streams a URL into a file on a new thread and reports back through a main-thread Handler. A
 * caller builds a DownloadRequest, wraps it with Downloader.create and calls start. start fires
 * onStart on the calling thread. The worker then copies the body in 8 KB chunks, posts progress
 * only when the whole percent changes, and ends with one post of either onComplete or onError.
 * Each Downloader holds one request and one listener.
 */
package ru.ralbevel.ezcatalog_id00581.Helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP to a local path on a background thread. The listener is called on
 * the main thread: start, progress in percent (when the size is known), then complete or error.
 */
public class FileDownloadService {

    public interface DownloadListener {
        void onStart();

        void onProgress(int progress);

        void onComplete(String savePath, String url);

        void onError();
    }

    public static class DownloadRequest {
        final String url;
        final String destPath;
        final String title;
        final String description;

        public DownloadRequest(String url, String destPath, String title, String description) {
            this.url = url;
            this.destPath = destPath;
            this.title = title;
            this.description = description;
        }
    }

    public static class Downloader {
        private final DownloadRequest request;
        private final DownloadListener listener;
        /**
         * Bound to the main looper, so every listener call after onStart runs on the main thread,
         * whatever thread start was called from.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        private Downloader(DownloadRequest request, DownloadListener listener) {
            this.request = request;
            this.listener = listener;
        }

        public static Downloader create(DownloadRequest request, DownloadListener listener) {
            return new Downloader(request, listener);
        }

        public void start(Context context) {
            listener.onStart();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download();
                }
            }).start();
        }

        private void download() {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
                // Any status other than 200 becomes an IOException, so anything but a plain 200
                // ends in onError before the destination file is opened.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + connection.getResponseCode());
                }
                // getContentLength gives -1 when the size is unknown; the length > 0 test below
                // then skips progress and avoids dividing by zero.
                long length = connection.getContentLength();
                File file = new File(request.destPath);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastPercent = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Example: with length 20000 and a first chunk of 8192 bytes, 8192 * 100 /
                        // 20000 = 40, so 40 is posted. done is a long, so done * 100 does not
                        // overflow for files over about 21 MB.
                        if (length > 0 && (int) (done * 100 / length) != lastPercent) {
                            lastPercent = (int) (done * 100 / length);
                            // A final copy is needed because the posted Runnable runs later, when
                            // lastPercent may already have moved on.
                            final int percent = lastPercent;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(percent);
                                }
                            });
                        }
                    }
                }
                // Posted after the try-with-resources block, so both streams are closed and the
                // file is complete before onComplete sees the path.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(request.destPath, request.url);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError();
                    }
                });
            }
        }
    }
}
