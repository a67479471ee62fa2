// Stand-in for the simple-crop-image library's CropImage activity: with no one to drag a frame,
// it crops the largest centred rectangle of the aspect asked for (aspectX:aspectY), scales it to
// outputX x outputY, writes it back to image-path as PNG, and returns RESULT_OK with image-path.
// An image that is missing or can't be decoded returns RESULT_CANCELED.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String path = extras.getString("image-path");
        Bitmap image = BitmapFactory.decodeFile(path);
        setResult(RESULT_CANCELED);
        if (image != null) {
            int aspectX = extras.getInt("aspectX", 1);
            int aspectY = extras.getInt("aspectY", 1);
            int width = Math.min(image.getWidth(), image.getHeight() * aspectX / aspectY);
            int height = width * aspectY / aspectX;
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2,
                    (image.getHeight() - height) / 2, width, height);
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, extras.getInt("outputX", width),
                    extras.getInt("outputY", height), true);
            try {
                OutputStream out = new FileOutputStream(path);
                scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                setResult(RESULT_OK, new Intent().putExtra("image-path", path));
            } catch (IOException e) {
                Log.e("CropImage", "cannot write " + path, e);
            }
        }
        finish();
    }
}
