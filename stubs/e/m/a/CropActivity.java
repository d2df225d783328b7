/*
 * Stand-in for the crop library's screen: crops the largest centred part of the source that has
 * the asked aspect ratio, writes it as a JPEG to the destination and returns RESULT_OK; when the
 * source can't be read or the destination written, RESULT_CANCELED.
 */
package e.m.a;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;

public class CropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(b.EXTRA_SOURCE);
        Uri destination = getIntent().getParcelableExtra(b.EXTRA_DESTINATION);
        float ratio = getIntent().getFloatExtra(b.EXTRA_ASPECT_X, 1f) / getIntent().getFloatExtra(b.EXTRA_ASPECT_Y, 1f);
        Bitmap bitmap = source == null ? null : BitmapFactory.decodeFile(source.getPath());
        int result = RESULT_CANCELED;
        if (bitmap != null && destination != null) {
            int width = bitmap.getWidth();
            int height = Math.round(width / ratio);
            if (height > bitmap.getHeight()) {
                height = bitmap.getHeight();
                width = Math.round(height * ratio);
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                    (bitmap.getHeight() - height) / 2, width, height);
            try (FileOutputStream out = new FileOutputStream(destination.getPath())) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                result = RESULT_OK;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // No data intent is set here, while uCrop's result also carries the output URI.
        setResult(result);
        finish();
    }
}
