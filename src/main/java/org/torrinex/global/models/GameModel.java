/*
 * Base for a puzzle game loaded from JSON text; subclasses supply the id, mask grid, questions,
 * keyword and size. setRawData parses the text and then calls manipulate, which fills each
 * question's solution from the letters of getMask along that question's answer cells. The parsed
 * JSON also feeds getLevel, and through it getBaseModel. Image URLs are gathered lazily from
 * non-text questions and cached on the instance.
 */
package org.torrinex.global.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.torrinex.global.models.network.GameBaseModel;

public abstract class GameModel implements Serializable {

    public static final int SKAN_GAME_TYPE = 2;
    public static final int CROSS_GAME_TYPE = 1;

    public long downloadTime;
    private ArrayList<String> imageUrls;

    public abstract String getId();

    public abstract void setId(String id);

    public abstract GameModel parse();

    /**
     * Transient, so a deserialized game has no JSON until setRawData is called again.
     */
    protected transient JSONObject jsonObject;
    protected String[][] mask;
    protected boolean parsed;

    private int gameTypeCode;

    public abstract KeywordModel getKeyword();

    public abstract String[][] getMask();

    public abstract int getGameType();

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    /**
     * Defaults to true for every new game.
     */
    boolean deletable=true;

    public abstract int getHeight();

    public abstract int getWidth();

    public List<ReplaceModel> getReplaces() {
        return new ArrayList<>();
    }

    /**
     * Gson maps the snake_case JSON keys such as cell_x and letter_source onto these fields.
     */
    public static class ReplaceModel implements Serializable {
        private static final long serialVersionUID = 2864107489648774608L;

        @SerializedName("cell_x")
        private final int cellX;
        @SerializedName("cell_y")
        private final int cellY;
        @SerializedName("letter_source")
        private final String letterSource;
        @SerializedName("letter_target")
        private final String letterTarget;

        public ReplaceModel(int cellX, int cellY, String letterSource, String letterTarget) {
            this.cellX = cellX;
            this.cellY = cellY;
            this.letterSource = letterSource;
            this.letterTarget = letterTarget;
        }

        public int getCellX() {
            return cellX;
        }

        public int getCellY() {
            return cellY;
        }

        public String getLetterSource() {
            return letterSource;
        }

        public String getLetterTarget() {
            return letterTarget;
        }

    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    /**
     * Reads the integer at settings.width in the raw JSON; on a JSONException it prints the trace
     * and returns 0.
     */
    public int getLevel() {
        int level=0;
        try {
           level=jsonObject.getJSONObject("settings").getInt("width");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return level;
    }

    /**
     * Built once and then reused, so later changes to the questions do not show up. Text questions
     * and questions whose URL is null are skipped.
     */
    public ArrayList<String> getImagesUrls() {
        if (imageUrls != null) {
            return imageUrls;
        } else {
            imageUrls = new ArrayList<>();
            for (QuestionModel question : getQuestions()) {
                if (!question.isTextQuestion() && question.getFileUrl(getId()) != null) {
                    imageUrls.add(question.getFileUrl(getId()));
                }
            }
            return imageUrls;
        }

    }

    public abstract QuestionModel[] getQuestions();

    public int getGameTypeCode() {
        return gameTypeCode;
    }

    public void setGameTypeCode(int typeCode) {
        this.gameTypeCode = typeCode;
    }

    /**
     * Combines the type code, the level from getLevel and the constant 1, then sets the id on the
     * result.
     */
    public GameBaseModel getBaseModel() {
        return new GameBaseModel(getGameTypeCode(), getLevel(), 1).setId(getId());
    }

    /**
     * If parsing fails, the trace is printed and manipulate is skipped, so the previous jsonObject
     * and solutions stay in place.
     */
    public void setRawData(String rawData) {
        try {
            jsonObject = new JSONObject(rawData);
            manipulate();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public boolean isParsed() {
        return parsed;
    }


    public JSONObject getJsonObject() {
        return jsonObject;
    }

    /**
     * Walks getLength cells from the answer start, moving along x for horizontal answers and along
     * y for vertical ones. The mask is indexed [x][y]. For example, a horizontal answer of length
     * 3 starting at (2,5) yields mask[2][5]+mask[3][5]+mask[4][5]. Every cell must lie inside the
     * mask, or indexing throws.
     */
    public GameModel manipulate() {

        for (QuestionModel question : getQuestions()) {
            String solution = "";
            for (int i = 0; i < question.getLength(); i++) {
                int x = question.getAnswerStartX() + (question.isVerticalOrientation() ? 0 : i);
                int y = question.getAnswerStartY() + (question.isVerticalOrientation() ? i : 0);

                solution += getMask()[x][y];
            }
            question.setSolution(solution);
        }
        return this;
    }

}
