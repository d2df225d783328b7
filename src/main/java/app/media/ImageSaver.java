/*
 * Compresses a bitmap to JPEG in memory and writes the bytes to a file, printing and swallowing
 * any write error.
 */
package app.media;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageSaver {
    //压缩图片并保存
    public static void saveBitmap(Bitmap bm, File file, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Bitmap.compress takes a quality from 0 to 100, and the whole JPEG is buffered in memory
        // before the file is opened.
        bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try (fos) {
                fos.write(baos.toByteArray());
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
