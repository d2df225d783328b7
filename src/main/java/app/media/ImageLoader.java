package app.media;

import android.content.Context;
import android.widget.ImageView;

import com.jalvavan.boai.R;

import e.c.a.e_2;
import e.c.a.q.q.c.g_2;
import e.c.a.q.q.c.t;
import e.g.b.a.f.f_2;
import e.g.b.a.s.c_2;

public class ImageLoader implements f_2 {

    /**
     * Holder class defers building the instance until getInstance first runs and relies on
     * class-load locking for thread safety.
     */
    public static final class SingletonHolder {
        public static final ImageLoader INSTANCE = new ImageLoader();
    }

    public static ImageLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void a(Context context, String url, ImageView imageView) {
        // Every load first checks c_2.a(context) and silently does nothing when it returns false.
        if (!c_2.a(context)) {
            return;
        }
        e_2.t(context)
                .r(url)
                .s0(imageView);
    }

    @Override
    public void b(Context context) {
        e_2.t(context).s();
    }

    @Override
    public void c(Context context) {
        e_2.t(context).t();
    }

    @Override
    public void d(Context context, String url, ImageView imageView) {
        if (!c_2.a(context)) {
            return;
        }
        // Loads at 180x180 with a 0.5 factor, applies two transformations including t(8), and
        // shows the f_user drawable first.
        e_2.t(context)
                .g()
                .w0(url)
                .Q(180, 180)
                .Y(.5f)
                .e0(new g_2(), new t(8))
                .R(R.drawable.f_user)
                .s0(imageView);
    }

    @Override
    public void e(Context context, ImageView imageView, String url, int width, int height) {
        if (!c_2.a(context)) {
            return;
        }
        e_2.t(context)
                .r(url)
                .Q(width, height)
                .s0(imageView);
    }

    @Override
    public void f(Context context, String url, ImageView imageView) {
        if (!c_2.a(context)) {
            return;
        }
        // Fixed 200x200 target with the f_user drawable shown first.
        e_2.t(context)
                .r(url)
                .Q(200, 200)
                .c()
                .R(R.drawable.f_user)
                .s0(imageView);
    }

    public ImageLoader() {}

}
