/*
 * Hands out Google Analytics trackers, one per TrackerType. Each tracker is built the first time
 * it is asked for and then kept in a map, so later calls get the same instance.
 */
package com.talvetor.facecollage;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsApp extends Application {

	public enum TrackerType {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
	}

	HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

	/**
	 * Synchronized so that two threads asking for the same type at once cannot both create and
	 * store a tracker. APP_TRACKER is built from an ID string and the others from XML resources.
	 */
	synchronized Tracker getTracker(TrackerType trackerId) {
		if (!trackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = null;
			if (trackerId == TrackerType.APP_TRACKER) {
				t = analytics.newTracker("UA-XXXXXXXX-X");
			} else if (trackerId == TrackerType.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			} else {
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			trackers.put(trackerId, t);

		}
		return trackers.get(trackerId);
	}

}
