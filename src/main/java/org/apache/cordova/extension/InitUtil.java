package org.apache.cordova.extension;

import android.content.Context;

public class InitUtil {

    /** The app's package, for the file provider's authority. */
    public static String packageName;

    public static void init(Context context) {
        // Must run before anything reads packageName. Until then it is null.
        packageName = context.getPackageName();
    }
}
