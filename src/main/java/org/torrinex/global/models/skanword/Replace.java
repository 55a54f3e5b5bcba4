/*
 * Serializable holder for one letter replacement: a cell position kept as strings, a source letter
 * and a target letter.
 */
package org.torrinex.global.models.skanword;

import java.io.Serializable;

public class Replace implements Serializable {
    /**
     * SkanwordModel.getReplaces passes both coordinates to Integer.parseInt, so they must hold
     * decimal integers such as 4. Anything else, or null, throws NumberFormatException there.
     */
    private String cellX;
    private String cellY;
    private String letterSource;
    private String letterTarget;

    public String getLetterSource() {
        return letterSource;
    }

    public void setLetterSource(String letterSource) {
        this.letterSource = letterSource;
    }

    public String getCellX() {
        return cellX;
    }

    public void setCellX(String cellX) {
        this.cellX = cellX;
    }

    public String getCellY() {
        return this.cellY;
    }

    public void setCellY(String cellY) {
        this.cellY = cellY;
    }

    public String getLetterTarget() {
        return letterTarget;
    }

    public void setLetterTarget(String letterTarget) {
        this.letterTarget = letterTarget;
    }
}
