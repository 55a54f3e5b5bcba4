/*
 * Gson fills a question from the keys id, text, image_url, answers and answer; a key missing from
 * the JSON leaves the field at its initial value, so imageUrl stays null and answers an empty
 * list.
 */
package org.torrinex.global.models.trivia;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One trivia question: up to four answers, answer is the index of the right one.
 */
public class TriviaQuestionModel implements Serializable {
    @SerializedName("id")
    private Long id;
    @SerializedName("text")
    private String text;
    @SerializedName("image_url")
    private String imageUrl = null;
    @SerializedName("answers")
    private List<String> answers = new ArrayList<>();
    /**
     * Compared against UserTriviaQuestion's userAnswer, which is -1 until the user answers.
     */
    @SerializedName("answer")
    private int answer;

    public Long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public int getAnswer() {
        return answer;
    }
}
