/*
 * Loads the list of ads for the current locale and hands it to a single OnAdsLoadedListener.
 * loadAds answers from the in-memory list if it has entries. Otherwise it reads an ads.json copy
 * under the app's external Android/data folder if that file is under seven days old, and failing
 * that it calls fetchAds. fetchAds downloads the JSON with OkHttp, saves it to that same file and
 * parses it into the shared ads list, so memory and file act as two cache levels. The listener
 * must be set before loadAds, because the memory and file paths deliver during that call.
 */
package com.talvetor.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.talvetor.facecollage.util.ImageUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsManager {
    public static int maxAds = 30;
    public static int cacheTimeoutMs = 1000 * 60 * 3;
    public static String adsUrl = "http://ads.example/ads/";
    /**
     * One shared formatter, used only to check that each entry's date matches this pattern.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private Context context;
    private static AdsManager instance;
    private OnAdsLoadedListener listener;
    /**
     * Shared result list: filled by both the file parser and the network callback, cleared by
     * fetchAds, and handed to the listener directly rather than as a copy.
     */
    List<Ad> ads = new LinkedList<Ad>();

    public AdsManager(Context context) {
        this.context = context;
    }

    /**
     * Only one listener is held; setting another replaces the previous one, and null stops
     * delivery.
     */
    public void setListener(OnAdsLoadedListener listener) {
        this.listener = listener;
    }

    /**
     * The first caller's context is kept in the instance; the context passed on later calls is
     * ignored.
     */
    public static AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    /**
     * Clears the current list, then runs the request off the main thread. The AsyncTask only
     * builds and enqueues the call, and the result arrives later through the OkHttp callback. So
     * the task's own return value is always null and onPostExecute has nothing to do.
     */
    private void fetchAds() {
        ads.clear();
        new AsyncTask<Void, Void, File>() {

            @Override
            protected File doInBackground(Void... params) {
                return fetchAdsInBackground(params);
            }

            @Override
            protected void onPostExecute(File adsFile) {
                handleAdsFile(adsFile);
            }

            protected File fetchAdsInBackground(Void... params) {
                URL url = null;
                try {
                    // The query carries the device language, e.g. lang=en, followed by the current
                    // time in milliseconds as a bare parameter, which makes every request URL
                    // different.
                    url = new URL(adsUrl + "ads.php?lang="
                            + Locale.getDefault().getLanguage() + "&"
                            + System.currentTimeMillis());
                    Log.d("AdsManager", "url=" + url);

                    try {

                        Request request = new Request.Builder().url(url).build();
                        OkHttpClient client = new OkHttpClient();
                        Call call = client.newCall(request);
                        // enqueue returns at once; the callbacks run on an OkHttp worker thread,
                        // not on the AsyncTask thread or the main thread.
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException ex) {
                                // A network failure is only logged; the listener is not called and
                                // the list stays empty.
                                ex.printStackTrace();
                                Log.d("AdsManager", "onFailure ", ex);

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String jsonStr = response.body().string();
                                Log.d("AdsManager", "jsonStr=" + jsonStr);

                                // The raw response is saved before parsing, so loadAds can reuse
                                // it as the file cache for up to seven days; without external
                                // storage nothing is stored on disk.
                                if (ImageUtils.isExternalStorageAvailable()) {
                                    File dir = new File(Environment
                                            .getExternalStorageDirectory()
                                            + File.separator
                                            + "Android"
                                            + File.separator
                                            + "data"
                                            + File.separator
                                            + context.getPackageName());
                                    dir.mkdirs();
                                    File adsFile = new File(dir, "ads.json");
                                    // FileWriter replaces any earlier ads.json; the finally block
                                    // closes the writer even if write fails, and that IOException
                                    // then propagates out of onResponse.
                                    BufferedWriter bw = new BufferedWriter(new FileWriter(adsFile));
                                    try {
                                        bw.write(jsonStr);
                                    } finally {
                                        bw.close();
                                    }
                                }


                                try {
                                    JSONArray arr = new JSONArray(jsonStr);

                                    if (arr != null) {
                                        for (int i = 0; i < arr.length(); i++) {
                                            try {
                                                JSONObject o = arr
                                                        .getJSONObject(i);
                                                // Each entry needs all four keys; a missing key
                                                // throws, and the catch below skips only that entry.
                                                String pname = o.getString("package");
                                                String name = o.getString("name");
                                                String description = o
                                                        .getString("description");
                                                String date = o.getString("date");

                                                // The parsed date is discarded: this call only
                                                // rejects, via the same per-entry catch, entries
                                                // whose date does not match the yyyy-MM-dd HH:mm:ss
                                                // pattern.
                                                sdf.parse(date);
                                                // Entries that advertise this app itself are left
                                                // out.
                                                if (!pname.equals(context.getPackageName())) {
                                                    Ad ad = new Ad();
                                                    ad.packageName = pname;
                                                    ad.name = name;
                                                    ad.description = description;
                                                    // The banner location is derived from the package,
                                                    // e.g. package com.a.b gives adsUrl followed by
                                                    // com.a.b/banner.png.
                                                    ad.bannerUrl = adsUrl + pname + "/banner.png";
                                                    ads.add(ad);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Posted to the main looper so the listener runs on the
                                        // main thread even though this callback does not; listener
                                        // is read when the post runs, not when the request was
                                        // made.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener != null) {
                                                    listener.onAdsLoaded(ads);
                                                }
                                            }
                                        });
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }

                            }
                        });


                    } catch (Exception ex) {

                        ex.printStackTrace();
                        Log.e("AdsManager",
                                "Error converting result "
                                        + ex.toString()
                        );

                    }
                } catch (Exception ex) {
                    // Catches failures while building the URL, the request or the call; in every
                    // case the task only logs and returns null.
                    ex.printStackTrace();
                    Log.w("AdsManager", "url=" + url, ex);
                }
                return null;
            }

            protected void handleAdsFile(File adsFile) {
                super.onPostExecute(adsFile);
            }

        }.execute();
    }

    /**
     * Results from memory or from the file reach the listener synchronously on the calling thread;
     * only the network path delivers later.
     */
    public void loadAds() {
        // A non-empty list is reused as it is, with no age check.
        if (ads != null && !ads.isEmpty()) {
            if (listener != null) {
                listener.onAdsLoaded(ads);
            }
        } else {
            if (ImageUtils.isExternalStorageAvailable()) {
                File dir = new File(
                        Environment.getExternalStorageDirectory()
                                + File.separator + "Android"
                                + File.separator + "data"
                                + File.separator
                                + context.getPackageName()
                );
                File adsFile = new File(dir, "ads.json");
                Log.d("AdsManager", "adsFile=" + adsFile + ","
                        + adsFile.exists() + ":" + adsFile.lastModified() + ":"
                        + (System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7));
                // Seven days is 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int; a
                // file last modified before now minus that counts as stale and is fetched again.
                if (adsFile.exists()
                        && adsFile.lastModified() > System.currentTimeMillis() - 1000 * 60
                        * 60 * 24 * 7) {
                    Log.d("AdsManager", "Load from file");

                    FileChannel fc = null;
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(adsFile);
                        try {
                            fc = fis.getChannel();
                            // The whole file is mapped read-only and decoded with the platform
                            // default charset, the same charset FileWriter used when fetchAds
                            // saved it.
                            MappedByteBuffer bb = fc.map(
                                    FileChannel.MapMode.READ_ONLY, 0,
                                    fc.size());

                            Charset cs = Charset.defaultCharset();
                            String jsonStr = cs.decode(bb).toString();
                            JSONArray arr = new JSONArray(jsonStr);

                            // Same per-entry rules as in fetchAds: entries that are incomplete or
                            // badly dated, and this app's own package, are skipped.
                            if (arr != null) {
                                for (int i = 0; i < arr.length(); i++) {
                                    try {
                                        JSONObject o = arr
                                                .getJSONObject(i);
                                        String pname = o.getString("package");
                                        String name = o.getString("name");
                                        String description = o
                                                .getString("description");
                                        String date = o.getString("date");

                                        sdf.parse(date);
                                        if (!pname.equals(context.getPackageName())) {
                                            Ad ad = new Ad();
                                            ad.packageName = pname;
                                            ad.name = name;
                                            ad.description = description;
                                            ad.bannerUrl = adsUrl + pname + "/banner.png";
                                            ads.add(ad);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Called even when every entry was skipped, so the listener may
                                // receive an empty list.
                                if (listener != null) {
                                    listener.onAdsLoaded(ads);
                                }
                            }
                        } catch (JSONException | IOException ex) {
                            ex.printStackTrace();
                            // Unreadable or non-array JSON falls back to a network fetch.
                            fetchAds();
                        }
                    } catch (FileNotFoundException e) {
                        // A file that disappears between the exists check and opening is only
                        // logged; no fetch starts and the listener is not called.
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                // Closing the stream also closes the channel obtained from it.
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    fetchAds();
                }
            } else {
                fetchAds();
            }
        }
    }

    /**
     * Receives the shared ads list itself; on the network path it is called on the main thread.
     */
    public static interface OnAdsLoadedListener {
        public void onAdsLoaded(List<Ad> adsList);
    }
}
