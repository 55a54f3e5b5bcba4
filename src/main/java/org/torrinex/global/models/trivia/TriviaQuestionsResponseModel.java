package org.torrinex.global.models.trivia;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.torrinex.global.models.network.BaseResponseModel;

/**
 * Answer of trivia_questions; questions is null when the key is absent.
 */
public class TriviaQuestionsResponseModel extends BaseResponseModel {
    @SerializedName("questions")
    private ArrayList<TriviaQuestionModel> questions;

    public ArrayList<TriviaQuestionModel> getQuestions() {
        return questions;
    }
}
