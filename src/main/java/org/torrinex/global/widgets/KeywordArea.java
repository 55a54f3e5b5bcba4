/*
 * Draws a keyword as a centred row of letter boxes and maps taps back to the keyword's cells. A
 * keyword is loaded either from a GameModel, whose answers and opened state come from GamesUtils,
 * or from plain text; both rebuild the cell list and request a redraw. onDraw computes box size,
 * gap and left offset from the canvas width and stores them in fields. The touch listener reuses
 * those stored values, so tap positions match the last drawn layout.
 */
package org.torrinex.global.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.torrinex.global.games.field.GameField;
import org.torrinex.global.games.field.GameFieldCell;
import org.torrinex.global.managers.GamesUtils;
import org.torrinex.global.models.GameModel;
import org.torrinex.global.models.KeywordModel;
import org.torrinex.global.models.skanword.CellModel;

public class KeywordArea extends View {

    public interface KeywordCellListener {
        public void keywordCellClicked(CellModel cellModel);
    }

    /**
     * One box per keyword letter, in display order; each setKeyword call replaces the list rather
     * than clearing it.
     */
    private ArrayList<GameFieldCell> cells;
    float boxSize = 0, interval = 0;
    float startX = 0;
    CellModel[] keywordCellsModels;

    public KeywordArea(Context context) {
        super(context);
        cells = new ArrayList<>();
    }

    public KeywordArea(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        cells = new ArrayList<>();
    }

    public KeywordArea(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cells = new ArrayList<>();
    }

    public void setKeyword(GameModel gameModel) {
        KeywordModel keyword = gameModel.getKeyword();
        cells = new ArrayList<>();
        // Only this overload sets the cell models, which taps index into; the text overload
        // clears them, so taps on its letters report nothing.
        keywordCellsModels = keyword.getCells();
        for (int r=0; r< keyword.getCells().length; r++) {
            GameFieldCell box = new GameFieldCell(0, r, "");
            cells.add(box);
            box.setCellType(GameFieldCell.CellType.LETTER);
            CellModel cellModel = keyword.getCells()[r];
            // The answer and the opened flag are read at the cell's x,y on the game field, not at
            // its index in the keyword.
            boolean guessed = GamesUtils.getSharedInstance().isOpenedForPosition(gameModel, new GameField.Position(cellModel.getX(), cellModel.getY()));
            box.setAnswer(GamesUtils.getSharedInstance().getAnswerForPosition(gameModel, cellModel.getX(), cellModel.getY()), guessed);
            box.setKeywordLetterNumber(cellModel.getNumber());
        }
        invalidate();
    }

    public void setKeyword(String keyword) {
        cells = new ArrayList<>();
        keywordCellsModels = null;
        for (int r=0; r<keyword.length(); r++) {
            GameFieldCell box = new GameFieldCell(0, r, "");
            cells.add(box);
            box.setCellType(GameFieldCell.CellType.LETTER);
            String ans = String.valueOf(keyword.charAt(r));
            // Uppercase marks a revealed letter. For "aB " only 'B' counts as guessed: 'a' is
            // lowercase, and the space is excluded explicitly. Numbers run from 1 in text order.
            box.setAnswer(ans, (ans.equals(ans.toUpperCase()) && !ans.equals(" ")));
            box.setKeywordLetterNumber(r+1);
        }
        invalidate();
    }

    public void setOnKeywordClickListener(KeywordCellListener listener) {
        // A null listener returns early and leaves any earlier touch listener in place.
        if (listener == null) return;
        setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The index is floor((x - startX) / (boxSize + interval)). With startX 20, boxSize
                // 30 and interval 3, a tap at x 60 gives floor(40 / 33) = 1. A tap in the gap
                // after a box counts as that box.
                int number = (int) Math.floor((event.getX() - startX) / (boxSize + interval));
                if (keywordCellsModels == null || number < 0 || number >= cells.size()) return true;
                CellModel cellModel = keywordCellsModels[number];
                listener.keywordCellClicked(cellModel);
            }
            // Every touch event is consumed, including ones that hit no box.
            return true;
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layout is designed for a width of 261 units and scaled to 95% of the canvas width. A
        // 1080-pixel canvas gives a scale of about 3.93 and a gap of about 11.8.
        float baseWidth = 261;
        float scale = (canvas.getWidth() * 0.95f) / baseWidth;

        boxSize = GameFieldCell.BOX_SIZE * scale;
        interval = 3 * scale;

        float keywordWidth = cells.size() * boxSize + (cells.size() - 1) * interval;
        // Centres the row. A keyword wider than the canvas gets a negative startX and overflows
        // both edges equally.
        startX = (canvas.getWidth() - keywordWidth) / 2;

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(0xff404040);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(0.7f);

        for (int c = 0; c < cells.size(); c++) {
            GameFieldCell cell = cells.get(c);
            float x = c * (boxSize + interval) + startX;
            canvas.drawRect(x, 0, x + boxSize, boxSize, borderPaint);
            cell.draw(canvas, x, 0, scale);
        }
    }
}
