/*
 * Stand-in for the image crop library (uCrop), which is not served here; the names are the ones
 * ImageCropper calls. b.i(source, destination) makes the request, k(x, y) sets the aspect ratio,
 * j(activity, requestCode) starts CropActivity for the result.
 */
package e.m.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class b {

    static final String EXTRA_SOURCE = "e.m.a.source";
    static final String EXTRA_DESTINATION = "e.m.a.destination";
    static final String EXTRA_ASPECT_X = "e.m.a.aspectX";
    static final String EXTRA_ASPECT_Y = "e.m.a.aspectY";

    private final Intent intent = new Intent();

    private b(Uri source, Uri destination) {
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_DESTINATION, destination);
    }

    public static b i(Uri source, Uri destination) {
        return new b(source, destination);
    }

    public b l(a options) {
        // The options are ignored here, while uCrop applies them to its crop screen.
        return this;
    }

    public b k(float x, float y) {
        intent.putExtra(EXTRA_ASPECT_X, x);
        intent.putExtra(EXTRA_ASPECT_Y, y);
        return this;
    }

    public void j(Activity activity, int requestCode) {
        intent.setClass(activity, CropActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The crop screen's colours; the stand-in's screen shows nothing, so they go unused. */
    public static class a {
        public void e(int color) {
        }

        public void d(int color) {
        }

        public void c(int color) {
        }

        public void b(int color) {
        }
    }
}
