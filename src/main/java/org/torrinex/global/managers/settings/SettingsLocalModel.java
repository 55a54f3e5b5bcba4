/*
 * Serializable settings holder with one local-notifications flag. getDefault returns it switched
 * on, while a plain new instance leaves it false.
 */
package org.torrinex.global.managers.settings;

import java.io.Serializable;

public class SettingsLocalModel implements Serializable {

    private boolean localNotificationsEnabled;

    public boolean isLocalNotificationsEnabled() {
        return localNotificationsEnabled;
    }

    public void setLocalNotificationsEnabled(boolean localNotificationsEnabled) {
        this.localNotificationsEnabled = localNotificationsEnabled;
    }

    public static SettingsLocalModel getDefault () {
        SettingsLocalModel settings = new SettingsLocalModel();
        settings.setLocalNotificationsEnabled(true);
        return  settings;
    }
}
