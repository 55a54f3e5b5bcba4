/*
 * Returns a random UUID string on the first call and the stored one on later calls, kept under
 * DEVICE_ID_KEY.
 */
package org.torrinex.global.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.torrinex.global.managers.PreferencesManager;

/**
 * A stable id for this install: made once and kept in "USER_PREFERENCES".
 */
public class DeviceID {

    /**
     * Synchronized so that two first calls cannot each store a different UUID; apply() updates the
     * in-memory preferences at once.
     */
    public static synchronized String getID(Context context) {
        SharedPreferences prefs = PreferencesManager.getSharedInstance().getSharedPreference(context);
        String id = prefs.getString("DEVICE_ID_KEY", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("DEVICE_ID_KEY", id).apply();
        }
        return id;
    }
}
