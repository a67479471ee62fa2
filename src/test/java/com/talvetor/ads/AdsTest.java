/*
 * Tests AdsManager and AdsAdapter against a local HTTP server that serves a temporary folder. The
 * feed holds four ads, of which only com.a.one and com.c.two are expected to survive, in feed
 * order. A stale cache forces a download, and then a fresh cache serves a load with the server
 * stopped. The adapter test checks the cards, that a tap on an installed app launches it, that a
 * tap on a missing app opens the store page, and that nothing starts when no activity can handle
 * the intent.
 */
package com.talvetor.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talvetor.facecollage.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Gives each test a new folder, which becomes the server's root.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private List<Ad> loaded;

    /**
     * One ad as a JSON object whose name and description are "N " and "D " followed by the
     * package, so tests can check which field ended up where.
     */
    private static String ad(String pkg, String date) {
        return "{\"package\":\"" + pkg + "\",\"name\":\"N " + pkg + "\",\"description\":\"D " + pkg
                + "\",\"date\":\"" + date + "\"}";
    }

    @Before
    public void startServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File data = tmp.getRoot();
        // The feed has the app's own package and an ad with the date "soon"; the tests expect both
        // to be dropped, leaving two ads.
        Files.writeString(new File(data, "ads.json").toPath(), "[" + ad("com.a.one", "2020-01-02 03:04:05") + ","
                + ad("com.talvetor.facecollage", "2020-01-02 03:04:05") + "," + ad("com.b.bad", "soon") + ","
                + ad("com.c.two", "2021-05-06 07:08:09") + "]");
        // Banners exist only for the two ads that are expected to be shown.
        for (String pkg : new String[] {"com.a.one", "com.c.two"}) {
            File png = new File(data, "ads/" + pkg + "/banner.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Port 0 lets the system pick a free port, which is then read back for the URL.
        server = StubServer.start(data, 0);
        AdsManager.adsUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/ads/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Polls up to 300 times, each time running 100 ms of main-looper time and sleeping 20 ms of
     * real time so background threads can progress, about six seconds at most, then fails if still
     * not done.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<Ad> load() throws InterruptedException {
        // Cleared first so waitFor waits for this load's callback, not a value left from an
        // earlier load.
        loaded = null;
        AdsManager manager = new AdsManager(RuntimeEnvironment.getApplication());
        manager.setListener(ads -> loaded = ads);
        manager.loadAds();
        waitFor(() -> loaded != null);
        return loaded;
    }

    @Test
    public void fetchesWhenCacheIsOldThenUsesCacheWithoutServer() throws Exception {
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/com.talvetor.facecollage/ads.json");
        cache.getParentFile().mkdirs();
        Files.writeString(cache.toPath(), "[" + ad("com.old.one", "2019-01-01 00:00:00") + "]");
        // Eight days old, which this test treats as stale, so the first load must go to the
        // server.
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        List<Ad> ads = load();
        assertEquals(2, ads.size());
        assertEquals("com.a.one", ads.get(0).packageName);
        assertEquals("N com.c.two", ads.get(1).name);
        // The cache holds the downloaded text as it was, filtered ad included; the filter applies
        // only to the list handed out.
        assertTrue(Files.readString(cache.toPath()).contains("com.b.bad"));

        // With the server gone, the second load can only succeed from the cache the first load
        // just rewrote.
        server.stop(0);
        assertEquals("com.c.two", load().get(1).packageName);
    }

    @Test
    public void adapterShowsCardsAndOpensApps() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName main = new ComponentName("com.c.two", "com.c.two.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Gives com.c.two a launcher activity, so it counts as installed and its card should open
        // it rather than the store.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        RecyclerView list = new RecyclerView(activity);
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        list.setLayoutManager(new LinearLayoutManager(list));
        AdsManager manager = new AdsManager(activity);
        manager.setListener(ads -> list.setAdapter(new AdsAdapter(activity, ads)));
        manager.loadAds();
        // Waits until both cards exist and both banners are decoded, since banners load
        // asynchronously.
        waitFor(() -> list.getChildCount() == 2
                && ((ImageButton) list.getChildAt(0).findViewById(R.id.banner)).getDrawable() != null
                && ((ImageButton) list.getChildAt(1).findViewById(R.id.banner)).getDrawable() != null);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("N com.a.one", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("D com.c.two", ((TextView) second.findViewById(R.id.description)).getText().toString());
        // With WRAP_CONTENT the list is exactly as high as its two cards.
        assertEquals(first.getHeight() + second.getHeight(), list.getHeight());

        // com.a.one is not installed, so tapping its name should open its store page.
        first.findViewById(R.id.name).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.a.one", store.getDataString());
        second.findViewById(R.id.banner).performClick();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        // From here on, starting an activity that nothing resolves fails, so the store intent for
        // com.a.one finds no handler and the test expects no started activity to be recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        first.findViewById(R.id.banner).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
