package app.media;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtil {

    /**
     * Shared instance built from GsonBuilder with serializeNulls() and create() applied.
     */
    public static Gson gson = new GsonBuilder()
            .serializeNulls()
            .create();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
