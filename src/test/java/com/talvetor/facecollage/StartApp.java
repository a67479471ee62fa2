/*
 * A single test marks external storage as mounted and builds HomeActivity from the package's
 * launcher intent. It runs any queued main-thread work, then draws the window's decor view into a
 * bitmap saved as PNG. The qualifiers fix the screen at 360 by 640 dp at xhdpi, which is 2 pixels
 * per dp, or 720 by 1280 pixels.
 */
package com.talvetor.facecollage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app in its host, as `mvn -q test -Dtest=StartApp` (the name keeps it out of the
 * test suite): Robolectric launches HomeActivity from the launcher intent and the main screen is
 * saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set before the activity is built, so its startup code already sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // Runs posted tasks so the drawn screen includes whatever the activity queued during
        // startup.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = home.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException if the decor view has a zero width
        // or height.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The path is relative to the working directory. FileOutputStream fails if target does not
        // exist there, as when run outside the Maven project root.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("HomeActivity started; its screen is in " + png.getAbsolutePath());
    }
}
