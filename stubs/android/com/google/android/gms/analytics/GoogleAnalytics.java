// Stand-in for Google Analytics' GoogleAnalytics: no analytics service here; its trackers send
// their hits to the log.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

public class GoogleAnalytics {

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        // A new object on every call; the SDK's getInstance returns one shared instance.
        return new GoogleAnalytics(context);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** A tracker for the ga_trackingId string of an XML tracker config. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try {
            XmlResourceParser parser = context.getResources().getXml(configResId);
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                if ("ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable tracker config " + configResId, e);
        }
        return new Tracker(trackingId);
    }
}
