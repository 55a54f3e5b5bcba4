package org.torrinex.global.utils;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The app's fonts, loaded once from assets, and the paints that draw the game field cells. Text
 * sizes follow the cell, which is GameFieldCell.BOX_SIZE (30) times the scale.
 */
public class Paints {

    /**
     * Indexes for getFont: 0 light, 1 italic, 2 regular, 3 bold, 4 title, 5 condensed bold.
     */
    private static final String[] FONT_FILES = new String[]{
            "fonts/DejaVuSans-ExtraLight.ttf",
            "fonts/DejaVuSans-Oblique.ttf",
            "fonts/DejaVuSans.ttf",
            "fonts/DejaVuSans-Bold.ttf",
            "fonts/DejaVuSerif-Bold.ttf",
            "fonts/DejaVuSansCondensed-Bold.ttf"
    };

    private static Typeface[] fonts;

    private static final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint questionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint keywordNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint questionBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint answerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        numberPaint.setColor(0xFF404040);
        numberPaint.setTextAlign(Paint.Align.LEFT);

        questionPaint.setColor(0xFF202020);
        questionPaint.setTextAlign(Paint.Align.CENTER);

        keywordNumberPaint.setColor(0xFFFFFFFF);
        keywordNumberPaint.setTextAlign(Paint.Align.CENTER);

        questionBackgroundPaint.setColor(0xFFDCE6F0);
        questionBackgroundPaint.setStyle(Paint.Style.FILL);

        answerPaint.setTextAlign(Paint.Align.CENTER);
    }

    private Paints() {
    }

    /**
     * Loads the fonts on the first call; later calls keep them.
     */
    public static void init(AssetManager assets) {
        if (fonts != null) return;
        fonts = new Typeface[FONT_FILES.length];
        for (int i = 0; i < FONT_FILES.length; i++) {
            fonts[i] = Typeface.createFromAsset(assets, FONT_FILES[i]);
        }
        numberPaint.setTypeface(fonts[2]);
        questionPaint.setTypeface(fonts[5]);
        keywordNumberPaint.setTypeface(fonts[3]);
        answerPaint.setTypeface(fonts[3]);
    }

    /**
     * Null until init has run.
     */
    public static Typeface getFont(int index) {
        return fonts == null ? null : fonts[index];
    }

    /**
     * Dark grey, left aligned: the clue number in a crossword cell corner, and the grid
     * background of the game previews.
     */
    public static Paint getNumberPaint(float scale) {
        numberPaint.setTextSize(8 * scale);
        return numberPaint;
    }

    /**
     * Centred clue text inside a skanword question cell, small enough for three lines.
     */
    public static Paint getQuestionPaint(float scale) {
        questionPaint.setTextSize(6 * scale);
        return questionPaint;
    }

    /**
     * White: the number on the red keyword corner, and the fill of plain letter cells.
     */
    public static Paint getKeywordNumberPaint(float scale) {
        keywordNumberPaint.setTextSize(7 * scale);
        return keywordNumberPaint;
    }

    /**
     * Light blue-grey fill of text question cells.
     */
    public static Paint getQuestionBackgroundPaint(float scale) {
        return questionBackgroundPaint;
    }

    /**
     * Centred answer letter: blue while typed, dark once the word is guessed.
     */
    public static Paint getAnswerPaint(float scale, boolean guessed) {
        answerPaint.setTextSize(18 * scale);
        answerPaint.setColor(guessed ? 0xFF202020 : 0xFF1F4E99);
        return answerPaint;
    }
}
