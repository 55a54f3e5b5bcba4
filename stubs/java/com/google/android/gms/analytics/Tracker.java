// Stand-in for Google Analytics' Tracker: takes the hits and fields it is given and keeps the sent hits in memory (hits) instead of reporting them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** The hits sent through this tracker, in order. */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());

    Tracker() {
    }

    public void set(String key, String value) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
        hits.add(hit);
    }
}
