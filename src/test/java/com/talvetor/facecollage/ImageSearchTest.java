package com.talvetor.facecollage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import eu.janmuller.android.simplecropimage.CropImage;
import stubserver.StubServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageSearchTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * A new server is started for every test and stopped in tearDown, so ports and counters never
     * carry over between tests.
     */
    private HttpServer server;
    private HomeActivity activity;
    private DialogFragment dialog;

    @Before
    public void setUp() throws Exception {
        File images = dir.newFolder("images");
        HomeActivityTest.writePng(new File(images, "red rose.png"), Color.RED);
        HomeActivityTest.writePng(new File(images, "blue sky.png"), Color.BLUE);
        // Port 0 lets the system pick a free port, which is read back on the next line.
        server = StubServer.start(dir.getRoot(), 0);
        // searchUrl is static and outlives a test, so every setUp must reset it with the current
        // port. The query words are appended after q=.
        ImageSearchDialogFragment.searchUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/search?q=";
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.findViewById(R.id.pickFace).performClick();
        ((ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        // Runs the queued fragment transaction so the dialog is attached before findFragmentByTag
        // looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        // The tag string must match the one the app shows the dialog with, letter for letter.
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ImageSeachDialogFragment");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void searchPickCropAndUseFace() throws Exception {
        // Of the two seeded files, only "red rose.png" contains "rose", which is why exactly one
        // result is expected below.
        search("rose");
        GridView results = dialog.getDialog().findViewById(R.id.results);
        // Waits until the first cell's bitmap has arrived, not just until the grid has children,
        // because images are fetched in the background.
        waitFor(() -> results.getChildCount() > 0 && ((ImageView) results.getChildAt(0)).getDrawable() != null);
        assertEquals(1, results.getAdapter().getCount());
        results.performItemClick(null, 0, 0);
        ShadowActivity home = shadowOf(activity);
        waitFor(() -> home.peekNextStartedActivityForResult() != null);
        // Picking a result must dismiss the dialog before the crop activity is started.
        assertNull(dialog.getDialog());
        Intent cropIntent = home.getNextStartedActivityForResult().intent;
        ShadowActivity crop = shadowOf(Robolectric.buildActivity(CropImage.class, cropIntent).setup().get());
        home.receiveResult(cropIntent, crop.getResultCode(), crop.getResultIntent());
        Bitmap face = ((DrawView) activity.findViewById(R.id.drawView)).getFace();
        // Only the centre pixel is checked: the crop is centred, so red there shows the picked
        // image went through cropping intact.
        assertEquals(Color.RED, face.getPixel(face.getWidth() / 2, face.getHeight() / 2));
    }

    @Test
    public void emptyQuerySendsNothing() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // A context on "/search" is more specific than the stub's "/", so it receives every search
        // request, counts it and closes it without answering.
        server.createContext("/search", e -> { hits.incrementAndGet(); e.close(); });
        search("");
        assertEquals(activity.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());
        // Gives any background request time to reach the server before the count is asserted to be
        // zero.
        Thread.sleep(200);
        assertEquals(0, hits.get());
    }

    private void search(String words) {
        ((EditText) dialog.getDialog().findViewById(R.id.searchText)).setText(words);
        dialog.getDialog().findViewById(R.id.searchButton).performClick();
    }

    /**
     * Makes up to 250 rounds, each advancing the main looper 100 ms of virtual time and sleeping
     * 20 ms of real time, so at most about 5 s of real time (250 × 20 ms). The final assert fails
     * the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
