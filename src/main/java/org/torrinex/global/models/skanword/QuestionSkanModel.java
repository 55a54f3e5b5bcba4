/*
 * One skanword clue: where its question cell sits, whether it shows text or a file, where its
 * answer runs and in which direction, its arrow and its solution. Like CellModel, most getters
 * read straight from the raw JSON fragment while the clue is unparsed and switch to the question,
 * answer and arrow objects once parsed. The formatted-text, size, original-text, encoding and
 * format getters have no JSON path, so they need the question and its value object set.
 */
package org.torrinex.global.models.skanword;

import org.json.JSONException;
import org.torrinex.global.models.QuestionModel;

public class QuestionSkanModel extends QuestionModel {

    private String id;
    private QuestionSkanDataModel question;
    private AnswerSkanModel answer;
    private ArrowModel arrow;
    private String solution;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrowModel getArrow() {
        return arrow;
    }

    public void setArrow(ArrowModel arrow) {
        this.arrow = arrow;
    }

    public AnswerSkanModel getAnswer() {
        return answer;
    }

    public void setAnswer(AnswerSkanModel answer) {
        this.answer = answer;
    }

    public QuestionSkanDataModel getQuestion() {
        return question;
    }

    public void setQuestion(QuestionSkanDataModel question) {
        this.question = question;
    }

    /**
     * Unparsed, a question without an orientation key is horizontal, and any orientation string
     * ending in vertical counts as vertical. A JSON error falls through to the parsed branch.
     */
    public boolean isVerticalOrientation() {
        if(!isParsed() && jsonObject != null){
            try {
                return !jsonObject.getJSONObject("question").has("orientation") ? false : jsonObject
                        .getJSONObject("question").getString("orientation").endsWith("vertical");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // After parsing, a null orientation counts as horizontal too, like the unparsed default
        // above.
        return getQuestion().getOrientation() != null && getQuestion().getOrientation().equals("vertical");
    }

    /**
     * An answer object takes precedence over the JSON even while unparsed. Without either, or when
     * answer.length is missing, the length is 0.
     */
    public int getLength(){
        int length = 0;
        if(getAnswer() == null){
            if(!isParsed() && jsonObject != null){
                try {
                    length = jsonObject.getJSONObject("answer").getInt("length");
                } catch (JSONException e) {
                }
            }
        }else {
            length = getAnswer().getLength();
        }
        return length;
    }

    /**
     * Here the JSON wins while unparsed. On a JSON error, or once parsed, the answer object's x is
     * used, or 0 when there is no answer object.
     */
    public int getAnswerStartX(){
        if(!isParsed() && jsonObject != null){
            try {
                return jsonObject.getJSONObject("answer").getInt("x");
            } catch (JSONException e) {
            }
        }
        return getAnswer() == null ? 0 : getAnswer().getX();
    }

    public int getAnswerStartY(){
        if(!isParsed() && jsonObject != null){
            try {
                return jsonObject.getJSONObject("answer").getInt("y");
            } catch (JSONException e) {
            }
        }
        return getAnswer() == null ? 0 : getAnswer().getY();
    }

    /**
     * Gives 15 when no arrow is set, otherwise the arrow's own type value.
     */
    public int getArrowData() {
        return getArrow() == null ? 15 : getArrow().getType();
    }

    /**
     * The else branch reads question directly, so once parsed, or without JSON, the question
     * object must be set. A JSON error leaves y at 0.
     */
    public int getY() {
        int y = 0;
        if(!isParsed() && jsonObject != null){
            try {
                y = jsonObject.getJSONObject("question").getInt("y");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            y = question.getY();
        }
        return y;
    }

    public int getX() {
        int x = 0;
        if(!isParsed() && jsonObject != null){
            try {
                x = jsonObject.getJSONObject("question").getInt("x");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            x = question.getX();
        }
        return x;
    }

    /**
     * Starts as true, so a JSON error reports a text question. The parsed branch needs question
     * and its value set.
     */
    public boolean isTextQuestion() {
        boolean textQuestion = true;
        if(!isParsed() && jsonObject != null){
            try {
                textQuestion = jsonObject.getJSONObject("question").getJSONObject("value").getString("type").equals
                        ("text");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            textQuestion = getQuestion().getValue().getType().equals("text");
        }
        return textQuestion;
    }

    /**
     * Splits the formatted text at each underscore, so big_cat gives the two parts big and cat.
     */
    public String[] getQuestionTextFormatted() {
        return getQuestion().getValue().getFormatted().split("_");
    }

    public int getWidth() {
        return getQuestion().getValue().getWidth();
    }

    public int getHeight() {
        return getQuestion().getValue().getHeight();
    }

    @Override
    public String getSolution() {
        // solution starts as null, so until setSolution is called the JSON lookup runs and caches
        // the solution the JSON holds.
        if(solution == null && !isParsed() && jsonObject != null &&jsonObject.has("solution")){
            try {
                solution = jsonObject.getString("solution");
            } catch (JSONException e) {
            }
        }
        // Lowercased so comparisons ignore case; an unknown solution reads as "".
        return solution == null ? "" : solution.toLowerCase();
    }

    /**
     * A non-null solution stops getSolution from reading the JSON. Setting null lets it read and
     * cache the JSON value again.
     */
    @Override
    public void setSolution(String solution) {
        this.solution = solution;
    }

    /**
     * Returns the question value's url, or null when the unparsed JSON lacks it.
     */
    @Override
    public String getFileUrl(String gameId) {
        String url = null;
        if(!isParsed() && jsonObject != null){
            try {
                url = jsonObject.getJSONObject("question").getJSONObject("value").getString("url");
            } catch (JSONException e) {
            }
        }else {
            url = getQuestion().getValue().getUrl();
        }
        return url;
    }

    /**
     * Appends one trailing space to the original question text.
     */
    @Override
    public String getQuestionText() {
        return getQuestion().getValue().getOriginal() + " ";
    }

    @Override
    public String getFileEncoded() {
        return getQuestion().getValue().getEncode();
    }

    @Override
    public String getFileFormat() {
        return getQuestion().getValue().getFormat();
    }
}
