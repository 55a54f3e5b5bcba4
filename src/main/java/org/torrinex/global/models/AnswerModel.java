package org.torrinex.global.models;

/**
 * Fixed answer geometry: every getter returns a constant, one cell wide and three tall at the
 * origin.
 */
public class AnswerModel {

    public int getWidth() {
        return 1;
    }

    public int getHeight() {
        return 3;
    }

    public int getY() {
        return 0;
    }

    public int getX() {
        return 0;
    }
    public int getLength() {
        return 3;
    }
}
