package org.torrinex.global.models.crossword;

import java.io.Serializable;

/**
 * Grid size of a crossword, JSON "dimensions".
 */
public class DimensionsModel implements Serializable {
    private int cols;
    private int rows;

    public int getCols() {
        return cols;
    }

    public int getRows() {
        return rows;
    }
}
