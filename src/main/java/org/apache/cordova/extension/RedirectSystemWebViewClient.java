package org.apache.cordova.extension;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import app.media.FileUtils;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class RedirectSystemWebViewClient extends SystemWebViewClient {
    private final String TAG = getClass().getSimpleName();

    public RedirectSystemWebViewClient(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    private WebResourceResponse getWebResourceByLocalFile(final Context context, String url) throws FileNotFoundException {
        // The localhost prefix becomes a file scheme, and only the path of the parsed URI is used
        // from then on.
        Uri localFileUri = Uri.parse(url.replace("http://localhost/", "file://"));
        String mUrl = localFileUri.getPath();
        // Paths that FileUtils does not accept as inside storage are rejected as not found; the
        // caller catches this and returns null.
        if (!FileUtils.INSTANCE.isInsideStorage(mUrl)) {
            throw new FileNotFoundException(mUrl);
        }
        // Opening the stream here also throws FileNotFoundException for a missing file, before the
        // video branch runs.
        FileInputStream fileInputStream = new FileInputStream(mUrl);
        if (mUrl.endsWith(".mp4")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            final File file = new File(mUrl);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //采用7.0的适配，传入播放uri
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, InitUtil.packageName + ".fileprovider", file), "video/*");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "video/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            // Null means the WebView gets no intercepted response for the video while the player
            // activity handles it.
            return null;
        } else {
            // All non-mp4 local files are served with the image/jpeg MIME type.
            return new WebResourceResponse("image/jpeg", "UTF-8", fileInputStream);
        }

    }

    @SuppressLint("NewApi")
    private WebResourceResponse getWebResourceResponse(String path, Context context) {
        WebResourceResponse response = null;
        try {
            InputStream open = context.getResources().getAssets().open(path);
            if (path.endsWith(".js")) {
                response = new WebResourceResponse("text/javascript", "UTF-8", open);
            } else if (path.endsWith(".css")) {
                response = new WebResourceResponse("text/css", "UTF-8", open);
            } else if (path.endsWith(".jpg")) {
                response = new WebResourceResponse("image/jpeg", "UTF-8", open);
            } else if (path.endsWith(".png") || path.endsWith(".gif")) {
                response = new WebResourceResponse(path.endsWith(".png") ? "image/png" : "image/gif", "UTF-8", open);
            } else {
                open.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Context context = view.getContext();
        // This branch is checked first, so local_intercept scripts are served from assets even on
        // localhost. "local_intercept" is 15 characters, so +16 also skips the following slash:
        // ".../local_intercept/js/app.js" gives asset path "js/app.js".
        if (url.endsWith(".js") && url.contains("local_intercept")) {
            // asset path follows "local_intercept/"
            return getWebResourceResponse(url.substring(url.indexOf("local_intercept") + 16, url.length()), context);
        } else if (url.contains("http://localhost/")) {
            LOG.e(TAG, url);
            WebResourceResponse webResourceByLocalFile = null;
            try {
                webResourceByLocalFile = getWebResourceByLocalFile(context, url);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return webResourceByLocalFile;
        }
        else if (url.contains("file:///android_asset/") && !url.contains("www") && url.contains("/js")) {
            String newUrl = url.replace("file:///android_asset", "").replace("/js", "www/js");
            return getWebResourceResponse(newUrl, context);
        } else if (url.contains("file:///android_asset/") && !url.contains("www") && url.contains("/css")) {
            String newUrl = url.replace("file:///android_asset", "").replace("/css", "www/css");
            return getWebResourceResponse(newUrl, context);
        } else if (url.contains("file:///android_asset/") && !url.contains("www") && url.contains("/img")) {
            String newUrl = url.replace("file:///android_asset", "").replace("/img", "www/img");
            return getWebResourceResponse(newUrl, context);
        }
        // Requests matching none of the patterns keep Cordova's default interception.
        return super.shouldInterceptRequest(view, url);
    }

}
