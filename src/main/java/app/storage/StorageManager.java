/*
 * Holds the app's storage paths. A lazily created singleton builds capture/certificate and
 * capture/temp under the app's external files directory and creates those folders. Static fields
 * hold the external root, a separate "temps" directory and a base URL. The static initializers
 * call BoxApplication.getApp() when the class loads, so the application object must exist before
 * this class is first used.
 */
package app.storage;

import android.content.Context;

import com.jalvavan.boai.application.BoxApplication;

import java.io.File;

public class StorageManager {
    public static StorageManager instance = null;

    public File certificateDir;
    public File tempDir;

    public String externalPath;
    public String certificatePath;
    public String tempPath;
    /**
     * Because this flag is static, any instance constructed after initDirectories has run skips it
     * and keeps null path fields.
     */
    public static boolean initialized = false;

    public StorageManager(Context context) {
        if (!initialized) {
            initDirectories();
        }
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager(BoxApplication.getApp());
        }
        return instance;
    }

    public void initDirectories() {
        externalPath = BoxApplication.getApp().getExternalFilesDir(null).getAbsolutePath();

        certificatePath = externalPath + "/capture/certificate/";

        tempPath = externalPath + "/capture/temp/";

        certificateDir = new File(certificatePath);
        if (!certificateDir.exists()) {
            // The result of mkdirs is not checked; the File fields are set either way.
            certificateDir.mkdirs();
        }

        tempDir = new File(tempPath);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        initialized = true;
    }

    public final static String rootDirPath = BoxApplication.getApp().getExternalFilesDir(null).getAbsolutePath();

    /**
     * The "temps" directory is separate from capture/temp, which initDirectories builds.
     */
    public static String tempDirPath = BoxApplication.getApp().getExternalFilesDir("temps").getAbsolutePath() + File.separator;

    public static String baseUrl = "http://localhost/";

    public String stripBaseUrl(String url) {
        return url.replace(baseUrl, "");
    }
}
