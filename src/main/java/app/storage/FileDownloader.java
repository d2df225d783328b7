/*
 * Streams an OkHttp response body to a file in 2048-byte chunks and reports progress as a
 * percentage through an optional DownloadListener. A successful run gives the listener
 * onStartDownload, then onDownload after each chunk, then a final onDownload(100) and
 * onFinishDownload. Any exception goes to onDownloadError and makes download return false.
 */
package app.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public class FileDownloader {

    public interface DownloadListener {
        void onStartDownload();
        void onDownload(double progress);
        void onFinishDownload();
        void onDownloadError(Exception e);
    }

    public static boolean download(ResponseBody body, String savePath, DownloadListener listener) {
        if (listener != null) listener.onStartDownload();
        try {
            File file = new File(savePath);
            // Only the parent folders are created here; FileOutputStream creates or truncates the
            // file itself.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }

            Long contentLength = body.contentLength();
            Long downloadCount = Long.valueOf(0);
            byte[] buffer = new byte[2048];
            int length = -1;
            InputStream is = body.byteStream();
            OutputStream fileOutputStream = new FileOutputStream(file);
            // try-with-resources closes both streams even when read or write throws, before the
            // catch below reports the error.
            try (is; fileOutputStream) {
                while ((length = is.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, length);
                    downloadCount += length;
                    if (listener != null) {
                        // Progress is bytes so far divided by contentLength, times 100; after 4096
                        // of 8192 bytes it reports 50.
                        listener.onDownload(100 * (downloadCount.doubleValue() / contentLength.doubleValue()));
                    }
                }
                fileOutputStream.flush();
                if (listener != null) {
                    // A closing 100 is always sent on success, whatever the last computed fraction
                    // was.
                    listener.onDownload(100);
                    listener.onFinishDownload();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) listener.onDownloadError(e);
            return false;
        }
        return true;
    }
}
