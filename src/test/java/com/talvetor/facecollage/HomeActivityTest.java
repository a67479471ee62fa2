/*
 * Robolectric tests for HomeActivity with mounted external storage: the default face and its tile
 * mosaic, reloading a face saved by an earlier run, the tile-size, tolerance and opacity bars, the
 * panel swap, saving and sharing, the two-step back exit, and the ad and analytics calls seen in
 * the log. Private DrawView state is read by reflection through the placedTiles and buffer fields.
 * Helpers drive seek bars by touch, render views into bitmaps and collect log messages by tag.
 */
package com.talvetor.facecollage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.support.v7.widget.ActivityChooserView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Colour the default face has at its centre.
     */
    static final int SKIN = 0xfff2c29b;

    ActivityController<HomeActivity> controller;
    HomeActivity home;
    DrawView drawView;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    void start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        drawView = home.findViewById(R.id.drawView);
    }

    /**
     * Reads DrawView's private tile list by reflection; the test also uses it from
     * FaceSourcesTest.
     */
    static List<ColorTile> tiles(DrawView view) {
        return ReflectionHelpers.getField(view, "placedTiles");
    }

    /**
     * Touch x for a value: left padding plus the value's share of the track, e.g. width 500,
     * paddings 20, max 100 and value 60 give 20 + 460*60/100 = 296. Down then up at that point
     * sets the progress and ends the drag.
     */
    static void release(SeekBar bar, int value) {
        float x = bar.getPaddingLeft()
                + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * value / (float) bar.getMax();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /** A 100x100 PNG of one colour. */
    static void writePng(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * True when every tile sits on a grid of step pixels, which shows the tiles were laid out
     * again at that size.
     */
    boolean tilesAllAt(int step) {
        for (ColorTile tile : tiles(drawView)) {
            if (tile.getX() % step != 0 || tile.getY() % step != 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void startShowsDefaultFaceAsMosaic() {
        start();
        Bitmap face = drawView.getFace();
        assertEquals(720, face.getWidth());
        assertEquals(SKIN, face.getPixel(360, 360));
        assertFalse(tiles(drawView).isEmpty());
        assertNotEquals(0, render(drawView).getPixel(drawView.getWidth() / 2, drawView.getHeight() / 2));
    }

    @Test
    public void startReloadsTheFaceOfAnEarlierRun() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.talvetor.facecollage/temp");
        dir.mkdirs();
        writePng(new File(dir, "temp_facecollage.png"), Color.RED);
        start();
        assertEquals(Color.RED, drawView.getFace().getPixel(50, 50));
        assertFalse(tiles(drawView).isEmpty());
    }

    @Test
    public void tileSizeBarRelaysTilesAndRaisesLowValuesToTen() {
        start();
        // Makes sure the later check at 60 is not already true for the default layout.
        assertFalse(tilesAllAt(60));
        SeekBar bar = home.findViewById(R.id.tileSize);
        release(bar, 60);
        assertEquals(bar.getProgress(), drawView.getTileImageSize());
        assertTrue(tilesAllAt(bar.getProgress()));
        // A value of 3 is raised to 10; the check that not all tiles sit on a 20 grid shows they
        // were really laid out again at 10.
        release(bar, 3);
        assertEquals(10, drawView.getTileImageSize());
        assertTrue(tilesAllAt(10));
        assertFalse(tilesAllAt(20));
    }

    @Test
    public void toleranceBarRelaysTilesAndRaisesZeroToOne() {
        start();
        SeekBar bar = home.findViewById(R.id.toleranceSize);
        // 0 is raised to 1, and the tile count at this strictest tolerance is kept for comparison.
        release(bar, 0);
        assertEquals(1, drawView.getTolerance());
        int strictCount = tiles(drawView).size();
        release(bar, 80);
        assertEquals(bar.getProgress(), drawView.getTolerance());
        // A looser tolerance must give fewer tiles than the strict one.
        assertTrue(tiles(drawView).size() < strictCount);
    }

    @Test
    public void opacityBarSetsTheFaceOpacity() {
        start();
        // A point in the upper middle, where the face at 360,180 is sampled.
        int x = drawView.getWidth() / 2, y = drawView.getHeight() / 4;
        int faceColor = drawView.getFace().getPixel(360, 180);
        // By default the rendered pixel differs from the face, so the face is not drawn fully
        // opaque.
        assertNotEquals(faceColor, render(drawView).getPixel(x, y));
        // Full opacity makes the screen show the face colour exactly.
        release((SeekBar) home.findViewById(R.id.opacity), 255);
        assertEquals(faceColor, render(drawView).getPixel(x, y));
    }

    @Test
    public void opacityButtonSwapsThePanels() {
        start();
        View sizeGroup = home.findViewById(R.id.sizeControlGroup);
        View opacityGroup = home.findViewById(R.id.opacityControlGroup);
        home.findViewById(R.id.setOpacity).performClick();
        // Runs a second of main-looper time so the panel swap can finish before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, sizeGroup.getVisibility());
        assertEquals(View.VISIBLE, opacityGroup.getVisibility());
        home.findViewById(R.id.setOpacity).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, sizeGroup.getVisibility());
        assertEquals(View.INVISIBLE, opacityGroup.getVisibility());
    }

    @Test
    public void saveWritesTheCollageAsPng() {
        start();
        // Draws once first, and the saved file is compared with the buffer this leaves behind.
        render(drawView);
        shadowOf(home).clickMenuItem(R.id.save);
        // The saved path is read from the toast text "File saved <path>".
        String path = ShadowToast.getTextOfLatestToast().replace("File saved ", "");
        assertTrue(path.startsWith(new File(Environment.getExternalStorageDirectory(), "Pictures/facecollage").getPath()));
        Bitmap saved = BitmapFactory.decodeFile(path);
        Bitmap buffer = ReflectionHelpers.getField(drawView, "buffer");
        // Samples the diagonal at 0, 90, … 630 rather than every pixel.
        for (int i = 0; i < 720; i += 90) {
            assertEquals(buffer.getPixel(i, i), saved.getPixel(i, i));
        }
    }

    @Test
    public void shareSavesTheCollageWhenATargetIsPicked() {
        // A fake activity accepting ACTION_SEND of images, so the share menu has a target at index
        // 0.
        ComponentName target = new ComponentName("com.example.mail", "com.example.mail.Send");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(target);
        packages.addIntentFilterForActivity(target, IntentFilter.create(Intent.ACTION_SEND, "image/*"));
        start();
        Object model = find(home.getWindow().getDecorView(), ActivityChooserView.class).getDataModel();
        File shared = new File(Environment.getExternalStorageDirectory(), "Pictures/facecollage/share.png");
        // The share intent already points at share.png before anything is saved.
        assertEquals("file:///" + shared.getPath(), ReflectionHelpers.<Intent>callInstanceMethod(model, "getIntent").getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // File.length gives 0 for a missing file, so this shows nothing is written until a target
        // is picked.
        assertEquals(0, shared.length());
        render(drawView);
        // Picking target 0 is what must write the 720-wide collage to share.png.
        ReflectionHelpers.callInstanceMethod(model, "chooseActivity", ReflectionHelpers.ClassParameter.from(int.class, 0));
        assertEquals(720, BitmapFactory.decodeFile(shared.getPath()).getWidth());
    }

    /**
     * Depth-first search of the view tree for the first view of the type, or null.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void backWarnsFirstThenExits() {
        start();
        // The first back only warns; the second, right after, finishes.
        home.onBackPressed();
        assertEquals(home.getString(R.string.warn_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void adsAndAnalyticsFollowTheActivity() {
        start();
        controller.pause().stop().destroy();
        String log = logOf("AdView") + logOf("Tracker");
        // The regex requires this order: ad load, resume, pause, destroy, then the tracker id with
        // the screen name, then a screen view.
        assertTrue(log, log.matches("loadAd.*resume.*pause.*destroy.*UA-XXXXXXXX-X screen=HomeActivity.*screenview.*"));
    }

    @Test
    public void exitTriesAnInterstitialByTheClock() {
        start();
        // Which interstitial shows depends on the clock when exiting: remainder 0 expects the
        // first unit id, 1 the other placement id.
        exitAt(0);
        assertTrue(logOf("InterstitialAd").contains("show YOUR_ADMOB_INTERSTITIAL_UNIT_ID"));
        ShadowLog.clear();
        start();
        exitAt(1);
        assertTrue(logOf("InterstitialAd").contains("show YOUR_FACEBOOK_PLACEMENT_ID"));
    }

    void exitAt(int remainder) {
        home.onBackPressed();
        // Steps the main looper 1 ms at a time until currentTimeMillis modulo 4 equals remainder,
        // so the second back falls on the chosen value.
        while (System.currentTimeMillis() % 4 != remainder) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        home.onBackPressed();
    }

    /**
     * Joins the messages logged under one tag with spaces, so regexes and contains checks can run
     * over them.
     */
    static String logOf(String tag) {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            log.append(item.msg).append(' ');
        }
        return log.toString();
    }
}
