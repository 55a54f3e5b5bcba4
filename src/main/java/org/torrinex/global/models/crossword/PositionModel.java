package org.torrinex.global.models.crossword;

import java.io.Serializable;

/**
 * First cell of a crossword entry, JSON "position".
 */
public class PositionModel implements Serializable {
    private int x;
    private int y;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
