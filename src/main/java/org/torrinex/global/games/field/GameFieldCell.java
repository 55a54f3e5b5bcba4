/*
 * Models one square of a crossword grid and paints it onto a canvas at a given pixel origin and
 * scale. addQuestionRelation, addQuestionBox and addArrow turn an EMPTY cell into a LETTER,
 * QUESTION or QUESTION_EMPTY cell. setAnswer, setGuessed and the two highlight setters change its
 * state during play. draw paints its layers in a fixed order, so later layers cover earlier ones.
 * Paints and box geometry for each type live in the nested CellType enum and are shared by every
 * cell of that type. SeparatorType paints the bars between the words of a multi-word answer.
 */
package org.torrinex.global.games.field;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.torrinex.global.models.QuestionModel;
import org.torrinex.global.utils.Paints;
import org.torrinex.global.utils.Utils;

public class GameFieldCell implements Serializable {

    /**
     * Edge of a cell in unscaled pixels; every drawing call multiplies it by scale, so at scale 2
     * a cell covers 60 pixels.
     */
    public static final int BOX_SIZE = 30;
    private static final long serialVersionUID = 1L;
    /**
     * Shared by all cells and set through init; being static it is not part of a cell's serialized
     * state.
     */
    private static AssetManager sAssets;
    /**
     * Grid column and row of the cell, compared against each question's answer start to place
     * numbers and separators.
     */
    private final int x;
    private final int y;
    /**
     * Directory handed to Utils.getQuestionImageBitmap when an image question's picture is loaded.
     */
    private final String dirName;
    /**
     * Questions that pass through or sit in this cell; a letter cell can hold more than one, for
     * example one vertical and one horizontal answer, while a QUESTION cell draws only its first
     * entry.
     */
    private final List<QuestionModel> questions;
    // A cache of the image question's picture, loaded again on the next draw; a Bitmap cannot be
    // serialized.
    private transient Bitmap tempBitmap;
    /**
     * setAnswer can only switch this on; setGuessed can also clear it.
     */
    private boolean mGuessed;
    private List<ArrowType> arrowTypes;
    /**
     * A single space means no letter, and drawAnswerLetter skips that value.
     */
    private String answer;
    /**
     * Position of this cell's letter in the keyword; 0 means the cell is not part of it and no
     * keyword frame is drawn.
     */
    private int keywordLetterNumber = 0;
    private boolean isSelected;
    private boolean isActiveWord;
    private boolean isAddedArrow;
    private CellType cellType;


    /**
     * A new cell is EMPTY, with no questions, no arrows and a blank answer of one space.
     */
    public GameFieldCell(int x, int y, String dirName) {
        this.x = x;
        this.y = y;
        this.dirName = dirName;
        cellType = CellType.EMPTY;
        questions = new ArrayList<>();
        isAddedArrow = false;
        arrowTypes = new ArrayList<>(8);
        isSelected = false;
        isActiveWord = false;
        answer = " ";
    }

    /**
     * Later calls replace the asset manager for every cell, since the field is static.
     */
    public static void init(final AssetManager assets) {
        sAssets = assets;
    }

    private int getKeywordLetterNumber() {
        return keywordLetterNumber;
    }

    public void setKeywordLetterNumber(int keywordLetterNumber) {
        this.keywordLetterNumber = keywordLetterNumber;
    }

    /**
     * Layer order is background, keyword frame, answer letter, question number, arrows,
     * separators, so arrows and separators sit on top of everything. The arrow origin is truncated
     * to int; the other layers keep the float position.
     */
    public void draw(Canvas canvas, float x, float y, float scale) {
        drawBackground(canvas, x, y, scale);
        if (getKeywordLetterNumber() > 0) {
            drawKeywordFrame(canvas, x, y, scale, getKeywordLetterNumber());
        }
        drawAnswerLetters(canvas, x, y, scale);
        drawQuestionNumber(canvas, x, y, scale);
        drawArrow(canvas, (int) x, (int) y, scale);
        drawSeparator(canvas, x, y, scale);
    }

    /**
     * Picks one of six fills. A selected cell wins over one that is only in the active word, and
     * each of the three cases has a guessed and a not-guessed variant. For example, a guessed cell
     * in the active word but not itself selected gets drawCompleteLetterWordSelected.
     */
    private void drawLetterBackground(Canvas canvas, float x, float y, float scale) {
        if (isSelected()) {
            if (!mGuessed) {
                cellType.drawLetterSelected(canvas, x, y, scale);
            } else {
                cellType.drawCompleteLetterSelected(canvas, x, y, scale);
            }
        } else if (isActiveWord()) {
            if (!mGuessed) {
                cellType.drawLetterWordSelected(canvas, x, y, scale);

            } else {
                cellType.drawCompleteLetterWordSelected(canvas, x, y, scale);
            }
        } else {
            if (mGuessed) {
                cellType.drawCompleteBackground(canvas, x, y, scale);
            } else {
                cellType.drawBackground(canvas, x, y, scale);
            }
        }
    }

    /**
     * CellType decides whether anything appears: only LETTER cells with an answer other than the
     * single space show a letter.
     */
    private void drawAnswerLetters(Canvas canvas, float x, float y, float scale) {
        cellType.drawAnswerLetter(canvas, x, y, answer, mGuessed, scale);
    }

    private void drawArrow(Canvas canvas, final int x, final int y, final float scale) {
        if (isAddedArrow) {
            for (final ArrowType arrowType : arrowTypes) {
                arrowType.draw(canvas, x, y, scale);
            }
        }
    }

    /**
     * For every question through this cell, each separator location is an offset from the answer
     * start along the question's direction. The cell at start + location gets the bar on its
     * leading edge, and the cell one before it gets the bar on its trailing edge. Example: a
     * horizontal answer starting at column 3 with a separator at 4 draws on the left of column 7
     * and on the right of column 6, so both sides of the boundary are painted.
     */
    private void drawSeparator(Canvas canvas, float x, float y, float scale) {
        for (final QuestionModel questionBox : questions) {
            // Questions with no separator map, or an empty one, add nothing.
            if (questionBox.getSeparatorLocations() == null || questionBox.getSeparatorLocations().size() < 1) {
                continue;
            }
            for (Map.Entry<String, Integer[]> separator : questionBox.getSeparatorLocations().entrySet()) {
                SeparatorType separatorType;
                // A key of "," gives the thin full-length SPACE bar; any other key gives DASH.
                if (separator.getKey().equals(",")) {
                    separatorType = SeparatorType.SPACE;
                } else {
                    separatorType = SeparatorType.DASH;
                }
                Integer[] locations = separator.getValue();
                for (Integer location : locations) {
                    if (questionBox.isVerticalOrientation()) {
                        if ((questionBox.getAnswerStartY() + location) == this.y) {
                            SeparatorType.draw(separatorType, true, true, canvas, x, y, scale);
                        } else if ((questionBox.getAnswerStartY() + location - 1) == this.y) {
                            SeparatorType.draw(separatorType, false, true, canvas, x, y, scale);
                        }
                    } else {
                        if ((questionBox.getAnswerStartX() + location) == this.x) {
                            SeparatorType.draw(separatorType, true, false, canvas, x, y, scale);
                        } else if ((questionBox.getAnswerStartX() + location - 1) == this.x) {
                            SeparatorType.draw(separatorType, false, false, canvas, x, y, scale);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the number of the first question that both starts at this cell and has a number, then
     * stops, so a cell that starts two answers shows one number. The text is inset by 15% of the
     * text size, and its baseline sits one text size below the top.
     */
    private void drawQuestionNumber(Canvas canvas, float x, float y, float scale) {
        for (final QuestionModel questionBox : questions) {
            if (questionBox.getAnswerStartX() == this.x && questionBox.getAnswerStartY() == this.y) {
                if (questionBox.getNumberString() != null) {
                    final Paint p = Paints.getNumberPaint(scale);
                    canvas.drawText(questionBox.getNumberString(), x + p.getTextSize() * 0.15f, y + p.getTextSize(), p);
                    break;
                }
            }
        }
    }

    private void drawKeywordFrame(Canvas canvas, float x, float y, float scale, int keywordLetterNumber) {
        cellType.drawKeywordFrame(canvas, x, y, scale, keywordLetterNumber);
    }

    /**
     * A null canvas draws nothing. QUESTION_EMPTY falls through to default and gets no background
     * of its own.
     */
    private void drawBackground(Canvas canvas, float x, float y, float scale) {
        if (canvas == null)
            return;

        float boxSize = BOX_SIZE * scale;
        switch (cellType) {
            case LETTER:
                drawLetterBackground(canvas, x, y, scale);
                break;
            case EMPTY:
                cellType.drawEmptyBackground(canvas, x, y, scale);
                break;
            case QUESTION:
                // This return leaves only drawBackground; draw still runs the remaining layers.
                if (getQuestions().size() < 1) {
                    return;
                }
                // Only the first question decides between text and image.
                if (getQuestions().get(0).isTextQuestion()) {
                    cellType.drawTextBackground(canvas, x, y, scale);
                    // draw text
                    final Paint p = Paints.getQuestionPaint(scale);
                    // Lines are 1.2 text sizes apart, while centring uses (lines - 1) × text size.
                    // Example: 3 lines, text size 10 and box 30 put the first baseline at y + 5,
                    // then y + 17 and y + 29.
                    final float numberBetweenLineSize = p.getTextSize() * 1.2f;
                    final String[] strings = getQuestions().get(0).getQuestionTextFormatted();
                    final float textSize = (strings.length - 1) * p.getTextSize();
                    float textLineY = y + (boxSize - textSize) / 2f;
                    for (final String string : strings) {
                        canvas.drawText(string, x + boxSize / 2f, textLineY, p);
                        textLineY += numberBetweenLineSize;
                    }
                } else {
                    // If loading returns null, nothing is drawn, and loading is tried again on the
                    // next draw.
                    if (getTempBitmap() == null) {
                        tempBitmap = Utils.getQuestionImageBitmap(dirName, getQuestions().get(0));
                    }
                    final float borderSize = getBorderSize(scale);
                    // The picture spans the question's width and height in cells, less one border,
                    // and is shifted by one border. Example: 2×1 cells at scale 1 give 59 by 29
                    // pixels. A new scaled bitmap is created on every draw.
                    final float tempWidth = getQuestions().get(0).getWidth() * boxSize - borderSize;
                    final float tempHeight = getQuestions().get(0).getHeight() * boxSize - borderSize;
                    if (getTempBitmap() != null) {
                        canvas.drawBitmap(Bitmap.createScaledBitmap(getTempBitmap(), (int) tempWidth, (int) tempHeight, false), Math.round(x + borderSize), Math.round(y + borderSize), null);
                    }
                }
                break;
            default:
                break;
        }
    }

    private float getBorderSize(float scale) {
        return CellType.getBorderSize(scale);
    }

    /**
     * Makes the cell a LETTER, whatever its type was, and adds the question without checking for a
     * duplicate.
     */
    public void addQuestionRelation(QuestionModel questionBox) {
        cellType = CellType.LETTER;
        getQuestions().add(questionBox);
    }

    /**
     * A question already in the list is ignored. The main box becomes QUESTION, and its text or
     * image is drawn; the other cells of the box become QUESTION_EMPTY. A null flag throws when it
     * is unboxed.
     */
    public void addQuestionBox(QuestionModel questionBox, Boolean isMainQuestionBox) {
        if (getQuestions().contains(questionBox)) return;
        cellType = isMainQuestionBox ? CellType.QUESTION : CellType.QUESTION_EMPTY;
        getQuestions().add(questionBox);
    }

    /**
     * Arrows accumulate and are drawn in the order they were added.
     */
    public void addArrow(final ArrowType arrowType) {
        isAddedArrow = true;
        arrowTypes.add(arrowType);
    }

    public void setHighlightLetter(boolean selected) {
        isSelected = selected;
    }

    public CellType getCellType() {
        return cellType;
    }

    public void setCellType(CellType cellType) {
        this.cellType = cellType;
    }

    public List<QuestionModel> getQuestions() {
        return questions;
    }

    public void setHighlightWord(boolean activeWord) {
        isActiveWord = activeWord;
    }

    /**
     * A false flag leaves an earlier guess in place, and a null letter keeps the old answer;
     * stored letters are upper-cased.
     */
    public void setAnswer(final String letter, boolean isGuessed) {
        if (isGuessed)
            mGuessed = true;
        if (letter != null) {
            answer = letter.toUpperCase();
        }
    }

    public String getAnswer() {
        return answer;
    }

    public Bitmap getTempBitmap() {
        return tempBitmap;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isActiveWord() {
        return isActiveWord;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        final StringBuilder strResult = new StringBuilder();
        strResult.append("BOX[").append(x).append(", ").append(y).append("] type =").append(cellType).append("  letter =").append(answer);
        return strResult.toString();
    }

    /**
     * Unlike setAnswer, this can also clear the guessed state.
     */
    public void setGuessed(boolean guessed) {
        mGuessed = guessed;
    }

    public boolean isComplete() {
        return mGuessed;
    }

    public enum SeparatorType {
        SPACE, DASH;

        /**
         * isIn picks the leading edge (top when vertical, left when horizontal) rather than the
         * trailing one. SPACE is a 0.8×scale line across the whole box; DASH is 4.5×scale thick
         * but only 0.7×scale long, centred by sectorSizeOffset. Example, horizontal DASH at scale
         * 1: offset (30 - 0.7) / 2 = 14.65, giving a block 4.5 wide and 0.7 tall. Every bar is
         * shifted by half a border.
         */
        static void draw(SeparatorType separatorType, Boolean isIn, boolean isVertical, Canvas canvas, float x, float y, float scale) {
            float boxSize = BOX_SIZE * scale;
            float borderSizeOffset = CellType.getBorderSize(scale) / 2f;
            // A fresh Paint is created on every call.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFF404040);
            p.setAntiAlias(true);

            final float weight = (separatorType == SeparatorType.SPACE ? 0.8f : 4.5f) * scale;
            final float length = separatorType == SeparatorType.SPACE ? boxSize : scale * 0.7f;
            final float sectorSizeOffset = (boxSize - length) / 2;

            if (isVertical) {
                if (isIn) {
                    canvas.drawRect(x + sectorSizeOffset, y + borderSizeOffset, x + sectorSizeOffset + length, y + borderSizeOffset + weight, p);
                } else {

                    canvas.drawRect(x + sectorSizeOffset, y + boxSize - weight + borderSizeOffset, x + sectorSizeOffset + length, y + boxSize + borderSizeOffset, p);
                }
            } else {
                if (isIn) {
                    canvas.drawRect(x + borderSizeOffset, y + sectorSizeOffset, x + borderSizeOffset + weight, y + sectorSizeOffset + length, p);
                } else {
                    canvas.drawRect(x + boxSize - weight + borderSizeOffset, y + sectorSizeOffset, x + boxSize + borderSizeOffset, y + sectorSizeOffset + length, p);
                }
            }
        }
    }

    /**
     * Each constant owns its own paints and rect, so all cells of one type share these Paint
     * objects, and createGradient replaces their shader on each draw.
     */
    public enum CellType {
        LETTER(0),
        QUESTION(1),
        EMPTY(2),
        QUESTION_EMPTY(3);
        /**
         * Each row holds the start and end colour for createGradient, chosen by index; both ends
         * are equal, so the result is a flat colour.
         */
        private final static int[][] GRADIENTS_COLORS = new int[][]{
                {0xFF404040, 0xFF404040},   //empty (0)
                {0xFFC9DE14, 0xFFC9DE14},   //complete_selected (1)
                {0xFFDEEC70, 0xFFDEEC70},   //complete_selected_word (2)
                {0xFF90EB86, 0xFF90EB86},   //complete (3)
                {0xFFFFFBC3, 0xFFFFFBC3},   //selected_word (4)
                {0xFFFFE586, 0xFFFFE586},
        };
        /**
         * Border width per unit of scale; getBorderSize never lets it drop below one pixel.
         */
        private static final float BORDER_SIZE = 0.75f;
        /**
         * Only id 0 (LETTER) draws selection, completion and answer letters; the other types
         * return early from those methods.
         */
        private final int id;
        private final Paint textBox;  // fill for empty cells
        private final Paint selectedLetterPaint;
        private final Paint completeLetterPaint;
        private final Paint completeSelectedLetterPaint;
        private final Paint completeSelectedWordPaint;
        private final Paint selectedWordPaint;
        private final Rect boxRect;
        /**
         * Radius for the rounded boxes and the offset of the keyword frame's corners; 0 gives
         * square corners.
         */
        int cornerRadius = 0;

        CellType(Integer id) {
            this.id = id;
            textBox = new Paint(Paint.ANTI_ALIAS_FLAG);
            textBox.setDither(true);
            selectedLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            selectedLetterPaint.setColor(0xFFFFE586);
            completeLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            completeLetterPaint.setDither(true);
            completeSelectedLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            completeSelectedLetterPaint.setDither(true);
            completeSelectedWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            completeSelectedWordPaint.setDither(true);
            boxRect = new Rect();
            selectedWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            selectedWordPaint.setDither(true);
        }

        /**
         * Fills a band along the bottom and right edges of a box enlarged by 0.375 units. The band
         * is 4% of the box wide, and a diagonal from 65% across to 65% down widens it into a
         * triangle in the bottom-right corner. The keyword number is written at 82% across and 95%
         * down.
         */
        public void drawKeywordFrame(Canvas canvas, float x, float y, float scale, int keywordLetterNumber) {
            float boxSize = (BOX_SIZE + 0.375f) * scale;
            Paint myPaint = new Paint();
            myPaint.setColor(0xFFDB6958);
            myPaint.setStyle(Paint.Style.FILL);
            Path path = new Path();
            float bord = 0.04f;
            float triangleCoef = 0.35f;
            float cornerOffset = cornerRadius * 1.4f;
            path.moveTo(x + boxSize, y + cornerOffset);
            path.lineTo(x + boxSize, y + boxSize);
            path.lineTo(x + cornerOffset, y + boxSize);
            path.lineTo(x + cornerOffset + boxSize * bord, boxSize * (1 - bord) + y);
            path.lineTo(boxSize * (1 - triangleCoef) + x, boxSize * (1 - bord) + y);
            path.lineTo((1 - bord) * boxSize + x, (1 - triangleCoef) * boxSize + y);
            path.lineTo((1 - bord) * boxSize + x, y + cornerOffset + boxSize * bord);
            path.close();
            canvas.drawPath(path, myPaint);
            canvas.drawText(keywordLetterNumber + "", x + 0.82f * boxSize, y + 0.95f * boxSize, Paints.getKeywordNumberPaint(scale));
        }

        public void drawEmptyBackground(Canvas canvas, float x, float y, float scale) {
            final Paint p = createGradient(textBox, 0, x, y, scale);
            drawLetterBox(p, canvas, x, y, scale);
        }

        public void drawTextBackground(Canvas canvas, float x, float y, float scale) {
            drawLetterBox(Paints.getQuestionBackgroundPaint(scale), canvas, x, y, scale);
        }

        public void drawCompleteBackground(Canvas canvas, float x, float y, float scale) {
            if (id != 0) return;
            final Paint p = createGradient(completeLetterPaint, 3, x, y, scale);
            drawLetterBox(p, canvas, x, y, scale);
        }

        /**
         * Fill for LETTER cells with no highlight and no guess; it uses the keyword number paint
         * from Paints.
         */
        protected void drawBackground(Canvas canvas, float x, float y, float scale) {
            final Paint p = Paints.getKeywordNumberPaint(scale);
            drawLetterBox(p, canvas, x, y, scale);
        }

        protected void drawLetterSelected(Canvas canvas, float x, float y, float scale) {
            if (id != 0) return;
            drawLetterBox(selectedLetterPaint, canvas, x, y, scale);
        }

        protected void drawLetterWordSelected(Canvas canvas, float x, float y, float scale) {
            if (id != 0) return;
            final Paint p = createGradient(selectedWordPaint, 4, x, y, scale);
            drawLetterBox(p, canvas, x, y, scale);
        }

        protected void drawCompleteLetterSelected(Canvas canvas, float x, float y, float scale) {
            if (id != 0) return;
            final Paint p = createGradient(completeSelectedLetterPaint, 1, x, y, scale);
            drawLetterBox(p, canvas, x, y, scale);
        }

        protected void drawCompleteLetterWordSelected(Canvas canvas, float x, float y, float scale) {
            if (id != 0) return;
            final Paint p = createGradient(completeSelectedWordPaint, 2, x, y, scale);
            drawLetterBox(p, canvas, x, y, scale);
        }

        /**
         * The box starts one border in from the origin and ends at the full box size, so the gap
         * appears only on the top and left.
         */
        private void drawLetterBox(Paint background, Canvas canvas, float x, float y, float scale) {
            final float boxSize = BOX_SIZE * scale;
            final float borderSize = getBorderSize(scale);
            canvas.drawRoundRect(x + borderSize, y + borderSize, x + boxSize, y + boxSize, cornerRadius, cornerRadius, background);
        }

        /**
         * The baseline sits text size / 2.8 below the centre; for example, text size 28 moves it
         * 10 pixels down.
         */
        protected void drawAnswerLetter(Canvas canvas, float x, float y, final String answer, boolean isGuessed, float scale) {
            final float boxSize = BOX_SIZE * scale;
            if (id != 0 || ((" ".equals(answer)))) return;
            final char[] text = answer.toCharArray();

            final Paint p = Paints.getAnswerPaint(scale, isGuessed);

            canvas.drawText(text, 0, text.length, x + boxSize / 2f, y + boxSize / 2f + p.getTextSize() / 2.8f, p);
        }

        /**
         * A null paint or an out-of-range index returns the paint unchanged. Otherwise a diagonal
         * shader across this box is set on the shared paint.
         */
        private Paint createGradient(Paint paint, int num, float x, float y, float scale) {
            if ((paint != null) && (num >= 0) && (num < GRADIENTS_COLORS.length)) {
                final float boxSize = BOX_SIZE * scale;
                final LinearGradient gradient = new LinearGradient(x, y, x + boxSize, y + boxSize, GRADIENTS_COLORS[num][0], GRADIENTS_COLORS[num][1], Shader.TileMode.CLAMP);
                paint.setShader(gradient);
            }
            return paint;
        }

        /**
         * Example: scale 1 gives 1 pixel (0.75 is raised), and scale 4 gives 3.
         */
        private static float getBorderSize(final float scale) {
            return Math.max(1.0f, BORDER_SIZE * scale);
        }
    }
}
