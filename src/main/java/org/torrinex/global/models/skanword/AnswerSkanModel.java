package org.torrinex.global.models.skanword;

import java.io.Serializable;

/**
 * Where a skanword answer starts (x, y) and how many cells it has, JSON "answer".
 */
public class AnswerSkanModel implements Serializable {
    private int length;
    private int x;
    private int y;

    public int getLength() {
        return length;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
