package org.torrinex.global.models.skanword;

import java.io.Serializable;

/**
 * Grid size of a skanword in cells, JSON "settings".
 */
public class SettingsModel implements Serializable {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
