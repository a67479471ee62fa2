/*
 * Tests the three ways a face picture reaches HomeActivity: the gallery, the camera and a shared
 * image. Each path ends in the CropImage activity, whose result is fed back by hand, and the new
 * face must be a 720-square bitmap from the green centre of a 300x200 picture. A share that cannot
 * be cropped must leave the default skin-coloured face and a drawn mosaic.
 */
package com.talvetor.facecollage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaceSourcesTest {

    /**
     * Content URI that setUp registers with the picture bytes, posing as a gallery item.
     */
    static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    HomeActivity home;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Replaces FileProvider's static path cache with an empty map, so no entry from an earlier
        // test's application context is reused.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(PICKED, new ByteArrayInputStream(picture()));
    }

    /** A 300x200 PNG: a green centre square between red bands, so only its centre square is green. */
    static byte[] picture() {
        // Red background with green in columns 50 to 249 over the full height, so the centred
        // 200x200 square is all green and only the side bands are red.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 50; x < 250; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, Color.GREEN);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Opens the face-source popup and taps a row; position 0 is the gallery and 1 the camera, as
     * the tests below check.
     */
    static Intent tapPopupItem(HomeActivity home, int position) {
        home.findViewById(R.id.pickFace).performClick();
        ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.getChildAt(position).performClick();
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    /** Runs the crop that HomeActivity started, hands its result back, and checks the new mosaic. */
    static void cropAndAssertMosaicOf(HomeActivity home, int color) {
        // The crop intent HomeActivity started after receiving a picture.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        // Passes the crop's own result code and data back, as the framework would on return.
        shadowOf(home).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        DrawView drawView = home.findViewById(R.id.drawView);
        Bitmap face = drawView.getFace();
        assertEquals(720, face.getWidth());
        assertEquals(720, face.getHeight());
        // Both corners are green only if the crop kept the centre square and dropped the red
        // bands.
        assertEquals(color, face.getPixel(0, 0));
        assertEquals(color, face.getPixel(719, 719));
        // The first placed tile must be tinted with the new face colour too.
        assertEquals(color, HomeActivityTest.tiles(drawView).get(0).getBitmap().getPixel(1, 1));
    }

    @Test
    public void galleryPictureIsCroppedToItsCentreSquareAndUsed() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent pick = tapPopupItem(home, 0);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The gallery result carries the picked URI as the intent data.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
        cropAndAssertMosaicOf(home, Color.GREEN);
    }

    @Test
    public void cameraPictureIsCroppedAndUsed() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent capture = tapPopupItem(home, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Camera output goes to a FileProvider URI under the app's provider authority.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.talvetor.facecollage.provider", output.getAuthority());
        // Writes the picture where the camera app would have saved it.
        OutputStream out = home.getContentResolver().openOutputStream(output);
        out.write(picture());
        out.close();
        // No result data: a camera that saves to EXTRA_OUTPUT returns nothing else.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        cropAndAssertMosaicOf(home, Color.GREEN);
    }

    @Test
    public void sharedPictureStartsTheAppAndIsUsed() {
        // The shared image arrives in EXTRA_STREAM of the launch intent, so the crop should start
        // with no user tap.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, PICKED);
        home = Robolectric.buildActivity(HomeActivity.class, send).setup().get();
        cropAndAssertMosaicOf(home, Color.GREEN);
    }

    @Test
    public void sharedPictureWhoseCropIsCancelledLeavesTheDefaultFace() {
        // Registered with text bytes, so no bitmap can be decoded from this URI.
        Uri text = Uri.parse("content://media/external/file/8");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(text, new ByteArrayInputStream("not a picture".getBytes()));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, text);
        home = Robolectric.buildActivity(HomeActivity.class, send).setup().get();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        shadowOf(home).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        DrawView drawView = home.findViewById(R.id.drawView);
        // The failed crop leaves the default face, skin-coloured at its centre.
        assertEquals(HomeActivityTest.SKIN, drawView.getFace().getPixel(360, 360));
        // A non-zero pixel at the view's centre shows the mosaic was still drawn.
        assertNotEquals(0, HomeActivityTest.render(drawView).getPixel(drawView.getWidth() / 2, drawView.getHeight() / 2));
    }
}
