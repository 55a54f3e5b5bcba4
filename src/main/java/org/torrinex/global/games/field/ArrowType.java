package org.torrinex.global.games.field;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The arrow drawn in the first cell of a skanword answer, showing from which side its clue comes
 * and which way the answer runs. The code is the skanword question's arrow type; 15, and any code
 * not listed, means no arrow.
 */
public enum ArrowType {
    RIGHT(0),          // clue on the left, answer runs right
    DOWN(1),           // clue above, answer runs down
    LEFT_TO_DOWN(2),   // clue on the left, answer runs down
    TOP_TO_RIGHT(3),   // clue above, answer runs right
    NONE(15);

    private final int code;

    ArrowType(int code) {
        this.code = code;
    }

    public static ArrowType create(int arrowData) {
        for (ArrowType arrowType : values()) {
            if (arrowType.code == arrowData) {
                return arrowType;
            }
        }
        return NONE;
    }

    /**
     * Draws at the cell's top-left corner (x, y) a small arrow on the edge the clue is on; the
     * cell is BOX_SIZE * scale wide.
     */
    public void draw(Canvas canvas, int x, int y, float scale) {
        if (this == NONE) {
            return;
        }
        final float boxSize = GameFieldCell.BOX_SIZE * scale;
        final float head = boxSize * 0.12f;
        final float mid = boxSize * 0.5f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF404040);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(Math.max(1f, scale));
        Path path = new Path();
        switch (this) {
            case RIGHT:
                path.moveTo(x + head, y + mid - head);
                path.lineTo(x + 2 * head, y + mid);
                path.lineTo(x + head, y + mid + head);
                break;
            case DOWN:
                path.moveTo(x + mid - head, y + head);
                path.lineTo(x + mid, y + 2 * head);
                path.lineTo(x + mid + head, y + head);
                break;
            case LEFT_TO_DOWN:
                canvas.drawLine(x, y + 2 * head, x + 2 * head, y + 2 * head, p);
                path.moveTo(x + head, y + 2 * head);
                path.lineTo(x + 2 * head, y + 4 * head);
                path.lineTo(x + 3 * head, y + 2 * head);
                break;
            case TOP_TO_RIGHT:
                canvas.drawLine(x + 2 * head, y, x + 2 * head, y + 2 * head, p);
                path.moveTo(x + 2 * head, y + head);
                path.lineTo(x + 4 * head, y + 2 * head);
                path.lineTo(x + 2 * head, y + 3 * head);
                break;
            default:
                break;
        }
        path.close();
        canvas.drawPath(path, p);
    }
}
