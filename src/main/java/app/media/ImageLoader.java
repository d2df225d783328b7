/*
 * Implements the picture-selector library's ImageEngine on top of Glide and exposes a single
 * shared instance through a holder class. Each load method first checks
 * ActivityCompatHelper.assertValidRequest and returns without loading when the check fails. The
 * load methods differ only in sizing: no size override, a size from the caller, a 200x200
 * center-cropped grid cell, or a small rounded album cover. pauseRequests and resumeRequests pass
 * straight through to Glide's request manager for the given context.
 */
package app.media;

import android.content.Context;
import android.widget.ImageView;

import com.jalvavan.boai.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.utils.ActivityCompatHelper;

public class ImageLoader implements ImageEngine {

    /**
     * The nested holder class is only initialized on the first getInstance call, so INSTANCE is
     * created then, once, under the JVM's class-initialization locking.
     */
    public static final class SingletonHolder {
        public static final ImageLoader INSTANCE = new ImageLoader();
    }

    public static ImageLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        // Every load first checks ActivityCompatHelper.assertValidRequest(context) and silently does nothing when it returns false.
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.with(context)
                .load(url)
                .into(imageView);
    }

    @Override
    public void pauseRequests(Context context) {
        Glide.with(context).pauseRequests();
    }

    @Override
    public void resumeRequests(Context context) {
        Glide.with(context).resumeRequests();
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // Loads at 180x180 with a 0.5 factor, applies two transformations including RoundedCorners(8), and
        // shows the f_user drawable first.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .override(180, 180)
                .sizeMultiplier(.5f)
                .transform(new CenterCrop(), new RoundedCorners(8))
                .placeholder(R.drawable.f_user)
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, ImageView imageView, String url, int width, int height) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // The caller's width and height go to override, which fixes the decode size instead of
        // measuring the ImageView.
        Glide.with(context)
                .load(url)
                .override(width, height)
                .into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // Grid cells decode at 200x200 and are center-cropped to fill the cell, with f_user shown
        // until the load finishes.
        Glide.with(context)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .placeholder(R.drawable.f_user)
                .into(imageView);
    }

    public ImageLoader() {}

}
