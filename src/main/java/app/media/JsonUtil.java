package app.media;

import e.e.c.f_2;
import e.e.c.g_2;

public class JsonUtil {

    /**
     * Shared instance built from g_2 with d() and b() applied.
     */
    public static f_2 gson = new g_2()
            .d()
            .b();

    static {
        new g_2().b();
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.i(json, clazz);
    }
}
