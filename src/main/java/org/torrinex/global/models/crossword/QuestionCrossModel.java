/*
 * Models one crossword clue that can be read in two modes. While it is not parsed and holds a JSON
 * object, getLength, isVerticalOrientation, getAnswerStartX/Y and getSolution read the raw JSON.
 * Otherwise they return the fields that Gson filled. On a JSON failure each of them prints the
 * error and falls back to its field. getWidth and getHeight always use the direction and length
 * fields, and getQuestionText joins the human number and the clue.
 */
package org.torrinex.global.models.crossword;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.torrinex.global.models.QuestionModel;

public class QuestionCrossModel extends QuestionModel implements Serializable {

    private String clue;
    private String id;
    private int length;
    private String direction;
    private Map<String, Integer []> separatorLocations;
    private PositionModel position;
    private String humanNumber;
    private String number;
    private String [] group;
    private String solution;

    public PositionModel getPositionModel() {
        return position;
    }

    public void setPositionModel(PositionModel positionModel) {
        this.position = positionModel;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Integer []> getSeparatorLocations() {
        return separatorLocations;
    }

    public void setSeparatorLocations(Map<String, Integer []> separatorLocations) {
        this.separatorLocations = separatorLocations;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getLength() {
        // If the JSON read fails, this falls through to the field, which stays 0 unless setLength
        // or Gson set it.
        if (!isParsed() && jsonObject != null){
            try {
                return jsonObject.getInt("length");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getClue() {
        return clue;
    }

    public void setClue(String clue) {
        this.clue = clue;
    }

    public String getHumanNumber() {
        return humanNumber;
    }

    public void setHumanNumber(String humanNumber) {
        this.humanNumber = humanNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String[] getGroup() {
        return group;
    }

    public void setGroup(String[] group) {
        this.group = group;
    }

    @Override
    public void setSolution(String solution) {
    }

    @Override
    public boolean isVerticalOrientation() {
        if (!isParsed() && jsonObject != null){
            try {
                // Only "down" counts as vertical; "across" or any other value gives a horizontal
                // entry.
                return jsonObject.getString("direction").equals("down");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return direction.equals("down");
    }

    @Override
    public int getWidth() {
        // Reads the fields, not the JSON. An across entry of length 5 gives width 5 and height 0,
        // and a down entry gives the reverse.
        return (direction.equals("across") ? length : 0);
    }

    @Override
    public int getHeight() {
        return (direction.equals("down") ? length : 0);
    }

    @Override
    public int getAnswerStartX() {
        if (!isParsed() && jsonObject != null){
            try {
                // The start cell is a nested "position" object that holds x and y.
                return jsonObject.getJSONObject("position").getInt("x");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return position.getX();
    }

    @Override
    public int getAnswerStartY() {
        if (!isParsed() && jsonObject != null){
            try {
                return jsonObject.getJSONObject("position").getInt("y");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return position.getY();
    }

    @Override
    public String getNumberString() {
        return getNumber();
    }

    @Override
    public int getY() {
        // Always -1; the start cell is reported by getAnswerStartX and getAnswerStartY instead.
        return -1;
    }

    @Override
    public int getX() {
        return -1;
    }

    @Override
    public String getSolution() {
        // The first successful JSON read is stored in the field, so later calls skip the JSON. A
        // failed read leaves the field null, and the next call tries again.
        if (solution == null && !isParsed() && jsonObject != null){
            try {
                solution = jsonObject.getString("solution");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Lowercased on each return while the stored text keeps its case; getMask relies on this,
        // so the grid holds lowercase letters.
        return solution == null ? null : solution.toLowerCase();
    }

    @Override
    public String getFileEncoded() {
        return null;
    }

    @Override
    public String getFileUrl(String gameId) {
        // Returns "cross" whatever gameId is passed.
        return "cross";
    }

    @Override
    public String getFileFormat() {
        return null;
    }

    @Override
    public String getQuestionText() {
        // For example, human number "12" and clue "Feline (3)" give "12. Feline (3) ", with a
        // trailing space. A null part prints as "null".
        return humanNumber + ". " + clue + " ";
    }

    @Override
    public boolean isTextQuestion() {
        return true;
    }
}
