package org.torrinex.global.models.skanword;

import java.io.Serializable;

/**
 * The clue part of a skanword question, JSON "question": the clue cell (x, y), the direction of
 * its answer and the clue itself in "value".
 */
public class QuestionSkanDataModel implements Serializable {
    private String orientation;
    private int x;
    private int y;
    private ValueModel value;

    public String getOrientation() {
        return orientation;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public ValueModel getValue() {
        return value;
    }

    /**
     * A text clue ("text": original, formatted with "_" between the lines drawn in the cell) or an
     * image clue (any other type: an image file url or base64 data in encode, shown over a block
     * of width by height cells).
     */
    public static class ValueModel implements Serializable {
        private String type;
        private String original;
        private String formatted;
        private String url;
        private String encode;
        private String format;
        private int width;
        private int height;

        public String getType() {
            return type;
        }

        public String getOriginal() {
            return original;
        }

        public String getFormatted() {
            return formatted;
        }

        public String getUrl() {
            return url;
        }

        public String getEncode() {
            return encode;
        }

        public String getFormat() {
            return format;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
