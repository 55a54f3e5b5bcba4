/*
 * Base for one crossword question read from JSON. Subclasses give its clue position, answer start,
 * orientation, length, solution and media file details. GameModel.manipulate uses the answer
 * start, orientation and length to read the solution from the mask. Several members return fixed
 * defaults that subclasses may override.
 */
package org.torrinex.global.models;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;
import org.torrinex.global.managers.GamesUtils;

public abstract class QuestionModel implements Serializable {

    /**
     * Starts as UNKNOWN until setState is called.
     */
    private GamesUtils.QuestionState state = GamesUtils.QuestionState.UNKNOWN;

    protected JSONObject jsonObject;
    protected boolean parsed;

    private AnswerModel mAnswerModel;

    public abstract int getX();

    public abstract int getY();

    public abstract boolean isVerticalOrientation();

    public abstract int getAnswerStartX();

    public abstract int getAnswerStartY();

    public abstract String getSolution();

    public abstract void setSolution(String solution);

    public abstract int getLength();

    public abstract String getFileUrl(String gameId);

    public abstract String getFileFormat();

    public abstract String getFileEncoded();

    /**
     * Defaults to -1 when a subclass has no arrow data.
     */
    public  int getArrowData(){
        return -1;
    }

    /**
     * Defaults to null, so callers must handle a missing map.
     */
    public  Map<String, Integer[]> getSeparatorLocations() {
        return null;
    }

    /**
     * Returns a fixed three-word array unless overridden.
     */
    public String[] getQuestionTextFormatted(){ return new String[]{"some","question","here"};}

    public String getQuestionText(){ return "question";}

    public String getNumberString(){ return null;}

    public abstract boolean isTextQuestion();

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    /**
     * Returns this so calls can be chained.
     */
    public QuestionModel setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public void setState(GamesUtils.QuestionState state) {
        this.state = state;
    }

    public GamesUtils.QuestionState getState() {
        return state;
    }

}
