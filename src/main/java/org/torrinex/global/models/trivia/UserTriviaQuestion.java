package org.torrinex.global.models.trivia;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A question kept for the user with the answer given to it; -1 while unanswered.
 */
public class UserTriviaQuestion implements Serializable {
    @SerializedName("question")
    private TriviaQuestionModel question;
    @SerializedName("user_answer")
    private int userAnswer = -1;

    public UserTriviaQuestion(TriviaQuestionModel question) {
        this.question = question;
    }

    public TriviaQuestionModel getQuestion() {
        return question;
    }

    public int getUserAnswer() {
        return userAnswer;
    }

    public void setUserAnswer(int userAnswer) {
        this.userAnswer = userAnswer;
    }
}
