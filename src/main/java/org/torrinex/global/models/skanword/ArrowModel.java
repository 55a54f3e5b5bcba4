package org.torrinex.global.models.skanword;

import java.io.Serializable;

/**
 * The arrow drawn in an answer's first cell, JSON "arrow"; the type codes are those of
 * games.field.ArrowType.
 */
public class ArrowModel implements Serializable {
    private int type;

    public int getType() {
        return type;
    }
}
