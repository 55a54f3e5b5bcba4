/*
 * Keeps a local pool of unanswered trivia questions, persisted through PreferencesManager and
 * topped up from the network to ten. When new questions are saved, a sticky
 * TriviaQuestionsUpdateEvent is posted. Each answer removes its question, is queued in preferences
 * and flushed with any earlier queued answers; a successful flush refills the pool, and a failed
 * one puts the batch back. init must run first, so that the list is loaded and the instance is on
 * the bus.
 */
package org.torrinex.global.managers;

import android.content.Context;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.network.NetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.UserStatResponseModel;
import org.torrinex.global.models.trivia.TriviaQuestionModel;
import org.torrinex.global.models.trivia.TriviaQuestionsResponseModel;
import org.torrinex.global.models.trivia.UserTriviaQuestion;

public class TriviaManager {

    /**
     * Target pool size, not a cap: saveQuestions appends whatever it is given.
     */
    private static final int QUESTIONS_COUNT = 10;

    private static TriviaManager sharedInstance;

    /**
     * Unanswered questions. Both mutating paths, saveQuestions and sendTriviaEvent, write the
     * whole list back to preferences.
     */
    private ArrayList<UserTriviaQuestion> triviaQuestions = new ArrayList<>();

    public static TriviaManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TriviaManager();
        }
        return sharedInstance;
    }

    /**
     * Loads the persisted list and falls back to an empty list when nothing is stored.
     */
    public void init(Context context) {
        EventBus.getDefault().register(this);
        triviaQuestions = PreferencesManager.getSharedInstance().getUserTriviaQuestionModels(context);
        if (triviaQuestions == null) triviaQuestions = new ArrayList<>();
    }

    /**
     * Does nothing while ten or more questions are held.
     */
    public void updateQuestions(Context context) {
        if (triviaQuestions.size() < QUESTIONS_COUNT) {
            // Requests only the shortfall, so 7 stored questions ask for 3.
            NetworkManager.getSharedInstance().requestTriviaQuestions(context, QUESTIONS_COUNT - triviaQuestions.size(), new NetworkManager.NetworkRequestObserver<TriviaQuestionsResponseModel>(TriviaQuestionsResponseModel.class) {
                @Override
                public void onComplete(TriviaQuestionsResponseModel responseObject) {
                    super.onComplete(responseObject);
                    saveQuestions(context, responseObject);
                }

                @Override
                public void onFail(Error error) {
                    super.onFail(error);
                }

                @Override
                public void onFinal() {
                    super.onFinal();
                }
            });
        }
    }

    /**
     * A null question list leaves the pool untouched and posts nothing. Otherwise the sticky event
     * carries the manager's own list, so late subscribers still receive it and later removals show
     * through it.
     */
    private void saveQuestions(Context context, TriviaQuestionsResponseModel responseModel) {
        if (responseModel.getQuestions() != null) {
            ArrayList<UserTriviaQuestion> questions = new ArrayList<>();
            for (TriviaQuestionModel m : responseModel.getQuestions()) {
                questions.add(new UserTriviaQuestion(m));
            }
            saveQuestions(context, questions);
            EventBus.getDefault().postSticky(new TriviaQuestionsUpdateEvent(triviaQuestions));
        }
    }

    /**
     * Appends without checking for duplicates.
     */
    public void saveQuestions(Context context, ArrayList<UserTriviaQuestion> questions) {
        triviaQuestions.addAll(questions);
        PreferencesManager.getSharedInstance().saveUserTriviaQuestionModels(context, triviaQuestions);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdsManager.RewardEvent event) {
        if (event.getReward().isTrivia()) {
        }
    }

    /**
     * Drops the first held question with a matching id. Stopping there avoids iterating a list
     * that was just changed. An id that is not held still gets its answer queued.
     */
    public void sendTriviaEvent(final Context context, Long questionId, int variant, boolean isCorrect, int streak) {
        for (UserTriviaQuestion model : triviaQuestions) {
            if (model.getQuestion().getId().equals(questionId)) {
                triviaQuestions.remove(model);
                break;
            }
        }
        PreferencesManager.getSharedInstance().saveUserTriviaQuestionModels(context, triviaQuestions);

        // The last argument is streak plus one when the answer is correct. For example, streak 1
        // with a correct answer gives 2, and streak 0 with a wrong answer gives 0.
        PreferencesManager.getSharedInstance().addListEvent(context, new PreferencesManager.TriviaEvent(variant, isCorrect, questionId, streak + (isCorrect ? 1 : 0)), "TRIVIA_EVENTS_KEY");
        // The queue is cleared before sending, so answers added during the request form a new
        // batch. On success the pool is refilled, so with 9 questions held one more is requested.
        final ArrayList<PreferencesManager.TriviaEvent> events = PreferencesManager.getSharedInstance().getListEvents(context, "TRIVIA_EVENTS_KEY");
        if (events != null && events.size() >= 1) {
            PreferencesManager.getSharedInstance().clearListEvents(context, "TRIVIA_EVENTS_KEY");
            NetworkManager.getSharedInstance().sendTriviaStats(context, events, new NetworkManager.NetworkRequestObserver<UserStatResponseModel>(UserStatResponseModel.class) {
                @Override
                public void onComplete(UserStatResponseModel responseModel) {
                    super.onComplete(responseModel);
                    updateQuestions(context);
                }

                @Override
                public void onFail(Error error) {
                    super.onFail(error);
                    PreferencesManager.getSharedInstance().addListEvents(context, events, "TRIVIA_EVENTS_KEY");
                }
            });
        }
    }

    /**
     * Returns the live list, so callers share the manager's state.
     */
    public ArrayList<UserTriviaQuestion> getQuestions() {
        if (triviaQuestions == null) {
            return new ArrayList<>();
        } else {
            return triviaQuestions;
        }
    }

    /**
     * This and the getters below read the current trivia settings on every call and cache nothing.
     */
    public int getAnswerTimer() {
        return SettingsManager.getSharedInstance().getTriviaSettings().getTimeForAnswer();
    }

    public boolean hasSecondChance() {
        return SettingsManager.getSharedInstance().getTriviaSettings().hasSecondChance();
    }

    public String getMarathonText() {
        return SettingsManager.getSharedInstance().getTriviaSettings().getMarathonText();
    }

    public String getTGBotAd() {
        return SettingsManager.getSharedInstance().getTriviaSettings().showBotAd();
    }

    public String getAdBotUrl() {
        return SettingsManager.getSharedInstance().getTriviaSettings().getShowBotAdUrl();
    }

    public int getTriviaHintCost() {
        return SettingsManager.getSharedInstance().getTriviaSettings().getHintCost();
    }

    public int getTriviaAdsInterval() {
        return SettingsManager.getSharedInstance().getTriviaSettings().getInterstitialInterval();
    }

    public int getHintsEvery() {
        return SettingsManager.getSharedInstance().getTriviaSettings().getHintsEvery();
    }

    public int getHintsBonus() {
        return SettingsManager.getSharedInstance().getTriviaSettings().getHintsBonus();
    }

    /**
     * Sticky payload holding the list reference it is given.
     */
    public static class TriviaQuestionsUpdateEvent {

        ArrayList<UserTriviaQuestion> questions;

        TriviaQuestionsUpdateEvent(ArrayList<UserTriviaQuestion> questions) {
            this.questions = questions;
        }

        public ArrayList<UserTriviaQuestion> getQuestions() {
            return questions;
        }
    }
}
