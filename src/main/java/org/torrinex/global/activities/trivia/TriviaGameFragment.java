/*
 * Runs a timed trivia marathon: the player starts a run, answers questions one after another until
 * a wrong answer or a timeout, and is paid hints for the streak at the end. Questions come from
 * TriviaManager's shared list. nextUnsolvedQuestion shows the first one with no user answer and
 * starts a per-second countdown, and answerQuestion or the countdown's expiry marks it answered. A
 * correct answer schedules the next question after a pause. A wrong answer or a timeout schedules
 * endGame, which may first offer one second chance that a rewarded video unlocks. EventBus events
 * bring in refreshed questions and the video reward, and the shared handler and timer are torn
 * down with the view.
 */
package org.torrinex.global.activities.trivia;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.activities.GameFragment;
import org.torrinex.global.activities.RatingActivity;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.global.managers.TriviaManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.models.trivia.UserTriviaQuestion;
import org.torrinex.global.utils.Paints;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.R;

public class TriviaGameFragment extends GameFragment {
    /**
     * Delay in milliseconds between an answer or timeout and the next question or the end of the
     * run; both paths post through handler with it.
     */
    private static final int TIME_BETWEEN_QUESTIONS = 1500;
    private TextView questionText;
    private View view;
    /**
     * Replaced whole by updateQuestions with TriviaManager's list; a question counts as open while
     * its user answer is negative.
     */
    ArrayList<UserTriviaQuestion> questions = new ArrayList<>();
    /**
     * Null before the first question and whenever every question in the list has an answer, which
     * the guards in answerQuestion and useHint rely on.
     */
    private UserTriviaQuestion currentQuestion;
    private boolean gameStarted = false;
    /**
     * Loaded from TriviaManager at each start and cleared once endGame shows the offer or a trivia
     * reward arrives, so a run gets at most one offer.
     */
    boolean hasSecondChance = false;
    private int correctAnswers = 0;
    /**
     * Seconds left on the countdown, reloaded from TriviaManager by updateTimer for every
     * question.
     */
    private int mTime = 10;
    private Timer mTimer;
    private boolean hintUsed = false;
    /**
     * Set by onPause and cleared by onResume; while set, countdown ticks still redraw the label
     * but mTime stops falling.
     */
    private boolean timerPaused = false;
    /**
     * Main-thread handler for the delayed next-question and endGame calls; onDestroyView removes
     * every message on it.
     */
    private Handler handler = new Handler();

    /**
     * Maps the four answer buttons to indexes 0 to 3, in the order of the question's answer list.
     */
    private View.OnClickListener answerClick = view -> {
        switch (view.getId()) {
            case R.id.answer_1:
                answerQuestion(0, view);
                break;
            case R.id.answer_2:
                answerQuestion(1, view);
                break;
            case R.id.answer_3:
                answerQuestion(2, view);
                break;
            case R.id.answer_4:
                answerQuestion(3, view);
                break;
            default:
                break;
        }
    };

    /**
     * Asks for a rewarded video; the trivia reward comes back through the RewardEvent subscriber,
     * which reveals the continue button.
     */
    View.OnClickListener mOnWatchVideoClick = view -> {
        sendEvent("trivia_video_reward", new AdsManager.Reward().setTriviaQuestions());
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.trivia_game_fragment, parent, false);
        questionText = view.findViewById(R.id.question_text);
        questionText.setTypeface(Paints.getFont(3));
        ((TextView) view.findViewById(R.id.answer_text_1)).setTypeface(Paints.getFont(5));
        ((TextView) view.findViewById(R.id.answer_text_2)).setTypeface(Paints.getFont(5));
        ((TextView) view.findViewById(R.id.answer_text_3)).setTypeface(Paints.getFont(5));
        ((TextView) view.findViewById(R.id.answer_text_4)).setTypeface(Paints.getFont(5));

        view.findViewById(R.id.answer_1).setOnClickListener(answerClick);
        view.findViewById(R.id.answer_2).setOnClickListener(answerClick);
        view.findViewById(R.id.answer_3).setOnClickListener(answerClick);
        view.findViewById(R.id.answer_4).setOnClickListener(answerClick);
        view.findViewById(R.id.chance_video_ad_area).setOnClickListener(mOnWatchVideoClick);
        // Closing goes through endGame, so it can also show the second-chance offer when one is
        // left.
        view.findViewById(R.id.close_button).setOnClickListener(v -> endGame());
        view.findViewById(R.id.start_button).setOnClickListener(v -> startGame());
        view.findViewById(R.id.hint_button).setOnClickListener(v -> useHint());
        // The failed question already holds a user answer, so continuing moves on to the next open
        // one instead of repeating it.
        view.findViewById(R.id.continue_button).setOnClickListener(v -> {
            view.findViewById(R.id.second_chance_screen).setVisibility(View.GONE);
            nextUnsolvedQuestion();
        });
        // Play again reports the end of the finished run through showAds before the streak is
        // reset.
        view.findViewById(R.id.play_again_button).setOnClickListener(v -> {
            showAds(true);
            startGame();
        });
        // Registered only after view and questionText are set, because sticky subscribers can run
        // at once on registration and both use the views.
        EventBus.getDefault().register(this);

        sendEvent("trivia_opened");

        view.findViewById(R.id.rating_icon).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), RatingActivity.class);
            intent.putExtra("GAME_TYPE_EXTRA", mGameType.typeCode);
            getActivity().startActivity(intent);
        });

        ((TextView) view.findViewById(R.id.bonus_label)).setText(TriviaManager.getSharedInstance().getMarathonText());
        ((TextView) view.findViewById(R.id.hint_description_label)).setText(getString(R.string.trivia_hint_description) + " " + TriviaManager.getSharedInstance().getTriviaHintCost() + " " + getString(Utils.spellVariantForNumber(TriviaManager.getSharedInstance().getTriviaHintCost(), R.string.hint1, R.string.hints, R.string.hints2)));
        // gameStarted is still false here, so updateQuestions only shows the start screen.
        updateBestScore();
        updateQuestions();
        updateHintButtonState();

        if (TriviaManager.getSharedInstance().getTGBotAd() != null) {
            showTGBotAd();
        }

        return view;
    }


    /**
     * Turns the bot ad text into one underlined link spanning its whole length, which opens
     * TriviaManager's ad URL with an ACTION_VIEW intent.
     */
    private void showTGBotAd() {

        SpannableString ss = new SpannableString(TriviaManager.getSharedInstance().getTGBotAd());
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TriviaManager.getSharedInstance().getAdBotUrl()));
                getActivity().startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(true); // underline text

            }
        };
        ss.setSpan(clickableSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView botAdLabel = view.findViewById(R.id.bot_ad_label);
        botAdLabel.setText(ss);
        // LinkMovementMethod lets taps reach the ClickableSpan; without it the text shows but does
        // not respond.
        botAdLabel.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records as a boolean preference that the trivia screen has been opened.
        PreferencesManager.getSharedInstance().setBoolPref(getContext(), "TRIVIA_SEEN", true);
    }

    @Override
    public void onDestroyView() {
        // The timer and the delayed next-question/end-game calls are cancelled here, so they stop
        // reaching views that no longer exist.
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        cancelTimer();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        timerPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        timerPaused = false;
    }

    /**
     * end is true after a finished run and false at a streak interval.
     */
    private void showAds(boolean end) {
        sendEvent(end ? "trivia_end" : "trivia_interval");
    }

    private void answerQuestion(int answer, View v) {
        // Taps are ignored when no question is current or it already has an answer, including the
        // timeout's 5, so a second tap during the pause is dropped.
        if ((currentQuestion == null) || (currentQuestion.getUserAnswer() >= 0))
            return;

        // The countdown stops first so it cannot expire after the answer is recorded.
        cancelTimer();
        currentQuestion.setUserAnswer(answer);
        boolean correct = answer == currentQuestion.getQuestion().getAnswer();

        // The streak reported is the count before this answer is added.
        TriviaManager.getSharedInstance().sendTriviaEvent(getContext(), currentQuestion.getQuestion().getId(), answer, correct, correctAnswers);

        if (correct) {
            correctAnswers++;
            // Example: with an interval of 5, the interval event is sent after the 5th, 10th and
            // 15th correct answers of a run.
            if ((correctAnswers > 0) && (correctAnswers % TriviaManager.getSharedInstance().getTriviaAdsInterval() == 0)) {
                showAds(false);
            }
            ((TextView) view.findViewById(R.id.counter_label)).setText(getString(R.string.right_answers) + " " + correctAnswers);
            // Multiplying the background by the answer colour tints the tapped button;
            // resetButtonView undoes it by multiplying with white.
            v.getBackground().setColorFilter(getResources().getColor(R.color.correct_answer), PorterDuff.Mode.MULTIPLY);
            // The list is fetched again from TriviaManager after the pause, so a list refreshed in
            // the meantime is picked up.
            handler.postDelayed(this::updateQuestions, TIME_BETWEEN_QUESTIONS);
            // The best streak is saved after every correct answer, so the record holds even if the
            // run never reaches endGame.
            updateBestScore();

        } else {
            v.getBackground().setColorFilter(getResources().getColor(R.color.wrong_answer), PorterDuff.Mode.MULTIPLY);
            // A wrong answer flashes the right button, then ends the run after the same pause.
            showCorrectAnswerAnimation(currentQuestion.getQuestion().getAnswer());
            handler.postDelayed(this::endGame, TIME_BETWEEN_QUESTIONS);
        }
    }

    /**
     * Hints are paid only when the user can afford the cost and an unanswered question is on
     * screen. Otherwise the tap does nothing.
     */
    private void useHint() {

        // Example: with the correct answer at 2, each wrong index gets a coin flip until one is
        // skipped, and later ones are then disabled without a flip while count is below 3. With
        // three wrong indexes, either one is skipped and the other two are disabled, or none is
        // skipped and the first two are disabled, so two wrong answers end up disabled either way.
        if(UserManager.getSharedInstance().getUserHintsCount()>=TriviaManager.getSharedInstance().getTriviaHintCost() && currentQuestion!=null && currentQuestion.getUserAnswer()<0){

            // disable up to two wrong answers, randomly skipping the first candidate
            int answer = currentQuestion.getQuestion().getAnswer();
            boolean skip = false;
            int count = 1;
            View v;
            for(int i=0; i<4; i++){
                if(i==answer)
                    continue;
                if(!skip){
                    if(Math.random()<0.5){
                        skip=true;
                    }else{
                        skip=false;
                    }
                    if(skip)continue;
                }
                if(count<3){
                    v = buttonViewForIndex(i);
                    v.setEnabled(false);
                    v.setAlpha(0.6f);
                    count++;
                }else{
                    continue;
                }
            }
            // Keeps the hint button disabled for the rest of this question; nextUnsolvedQuestion
            // clears the flag.
            hintUsed = true;
            // The cost is paid after the buttons are disabled, and the button state is then
            // recomputed from the new balance.
            UserManager.getSharedInstance().payHintsTrivia(TriviaManager.getSharedInstance().getTriviaHintCost());
            updateHintButtonState();
        }


    }

    private void updateHintButtonState() {
        // Enabled only when the balance covers one hint cost and no hint was used on the current
        // question; otherwise it is also dimmed to 60% opacity.
        if(UserManager.getSharedInstance().getUserHintsCount()>=TriviaManager.getSharedInstance().getTriviaHintCost() && !hintUsed){
            view.findViewById(R.id.hint_button).setEnabled(true);
            view.findViewById(R.id.hint_button).setAlpha(1.0f);
        }else{
            view.findViewById(R.id.hint_button).setEnabled(false);
            view.findViewById(R.id.hint_button).setAlpha(0.6f);
        }
    }

    private void updateBestScore() {
        int best = PreferencesManager.getSharedInstance().getIntPref(getActivity(), "TRIVIA_BEST_STREAK");
        // The stored best streak only grows, and a best of zero leaves the label as it is.
        if (best < correctAnswers) {
            best = correctAnswers;
            PreferencesManager.getSharedInstance().setIntPref(getActivity(), "TRIVIA_BEST_STREAK", best);
        }
        if (best > 0)
            ((TextView) view.findViewById(R.id.best_score_label)).setText(getString(R.string.best_score) + " " + best);
    }

    /**
     * Flashes the button at index i from white to the correct colour and back: 500 ms per run,
     * repeated 3 times in reverse, so 4 runs over 2000 ms that end at white.
     */
    private void showCorrectAnswerAnimation(int i) {
        View correctView = buttonViewForIndex(i);
        ValueAnimator anim = new ValueAnimator();
        anim.setIntValues(getResources().getColor(R.color.white), getResources().getColor(R.color.correct_answer));
        anim.setEvaluator(new ArgbEvaluator());
        anim.addUpdateListener(valueAnimator -> correctView.getBackground().setColorFilter((Integer) valueAnimator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY));
        anim.setDuration(500);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setRepeatCount(3);
        anim.start();
    }

    /**
     * Any index other than 0, 1 or 2 maps to the fourth button.
     */
    private View buttonViewForIndex(int i) {
        View v;
        switch (i) {
            case 0:
                v = view.findViewById(R.id.answer_1);
                break;
            case 1:
                v = view.findViewById(R.id.answer_2);
                break;
            case 2:
                v = view.findViewById(R.id.answer_3);
                break;
            default:
                v = view.findViewById(R.id.answer_4);
                break;
        }
        return v;
    }

    /**
     * An empty list asks TriviaManager to fetch more, but the screen is still refreshed with it,
     * so no question is current until a TriviaQuestionsUpdateEvent runs this again.
     */
    private void updateQuestions() {
        questions = TriviaManager.getSharedInstance().getQuestions();
        if (questions.size() < 1) {
            TriviaManager.getSharedInstance().updateQuestions(getActivity());
        }
        showQuestions();
    }

    /**
     * Shows the first question with no user answer. If every question is answered, nothing on
     * screen changes and the timer is not restarted; no question is current then, so the next
     * questions update shows one.
     */
    private void nextUnsolvedQuestion() {

        // The seen counter goes up on every call, including one that finds no open question.
        int questionsCount = getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getInt("TRIVIA_QUESTIONS_SEEN", 0);
        questionsCount++;
        getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().putInt("TRIVIA_QUESTIONS_SEEN", questionsCount).apply();

        UserTriviaQuestion q = null;
        // Answered questions stay in the list with their answers, so the scan takes the first with
        // a negative answer.
        for (UserTriviaQuestion question : questions) {
            if (question.getUserAnswer() < 0) {
                q = question;
                break;
            }
        }
        currentQuestion = q;
        if (q != null) {
            hintUsed = false;
            questionText.setText(q.getQuestion().getText());

            // With an image, the question text is attached below the image instead of the top of
            // the question area; requestLayout applies the changed constraints.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) questionText.getLayoutParams();
            if (q.getQuestion().getImageUrl() != null) {
                params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                params.topToBottom = R.id.question_image;
                view.findViewById(R.id.question_image).setVisibility(View.VISIBLE);
                Picasso.get().load(q.getQuestion().getImageUrl()).into((ImageView) view.findViewById(R.id.question_image));
            } else {
                params.topToTop = R.id.question_area;
                params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                view.findViewById(R.id.question_image).setVisibility(View.GONE);
            }
            questionText.requestLayout();

            // Clears the tint and hint dimming left from the previous question.
            resetButtonView(view.findViewById(R.id.answer_1));
            resetButtonView(view.findViewById(R.id.answer_2));
            resetButtonView(view.findViewById(R.id.answer_3));
            resetButtonView(view.findViewById(R.id.answer_4));

            // Only as many labels as the question has answers are rewritten.
            if (q.getQuestion().getAnswers().size() > 0)
                ((TextView) view.findViewById(R.id.answer_text_1)).setText(q.getQuestion().getAnswers().get(0));
            if (q.getQuestion().getAnswers().size() > 1)
                ((TextView) view.findViewById(R.id.answer_text_2)).setText(q.getQuestion().getAnswers().get(1));
            if (q.getQuestion().getAnswers().size() > 2)
                ((TextView) view.findViewById(R.id.answer_text_3)).setText(q.getQuestion().getAnswers().get(2));
            if (q.getQuestion().getAnswers().size() > 3)
                ((TextView) view.findViewById(R.id.answer_text_4)).setText(q.getQuestion().getAnswers().get(3));

            // The countdown restarts only when a question is shown.
            updateTimer();
            updateHintButtonState();
        }
    }

    private void resetButtonView(View v) {
        v.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        v.setAlpha(1);
        v.setEnabled(true);
    }

    /**
     * Ticks every 1000 ms from 0 ms. Example: with a timer of 10 the label shows 10'' at once and
     * 0'' on the tick ten seconds later, which ends the question.
     */
    private void updateTimer() {
        cancelTimer();
        mTime = TriviaManager.getSharedInstance().getAnswerTimer();
        // Timer runs its task on a background thread, so each tick is posted to the main looper,
        // where the label is drawn before mTime is lowered.
        Handler handler = new Handler(getContext().getMainLooper());
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    updateTimeLabel();
                    if (!timerPaused)
                        mTime--;
                });
            }
        };
        mTimer = new Timer();
        mTimer.schedule(task, 0, 1000);
    }

    private void cancelTimer() {
        // Does nothing when no timer is running, so it can precede every restart.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void updateTimeLabel() {
        TextView timeLabel = view.findViewById(R.id.timer_label);
        timeLabel.setText(mTime + "''");
        if (mTime <= 0) {
            cancelTimer();
            // time is up: mark the question as answered with an invalid index
            currentQuestion.setUserAnswer(5);
            TriviaManager.getSharedInstance().sendTriviaEvent(getContext(), currentQuestion.getQuestion().getId(), 5, false, correctAnswers);
            showCorrectAnswerAnimation(currentQuestion.getQuestion().getAnswer());
            handler.postDelayed(this::endGame, TIME_BETWEEN_QUESTIONS);
        }
    }

    /**
     * Hides the finished screen, resets the streak and loads a fresh second-chance flag before
     * loading questions; gameStarted makes showQuestions open the play area.
     */
    private void startGame() {
        view.findViewById(R.id.trivia_marathon_finished_screen).setVisibility(View.GONE);
        correctAnswers = 0;
        gameStarted = true;
        hasSecondChance = TriviaManager.getSharedInstance().hasSecondChance();
        updateQuestions();
    }

    private void endGame() {
        // The flag is cleared as soon as the offer shows, so a second failure in the run goes to
        // the finished screen.
        if (hasSecondChance) {
            showSecondChanceScreen();
            hasSecondChance = false;
        } else {
            showEndGameScreen();
        }
    }

    private void showSecondChanceScreen() {
        // The continue button stays hidden until a trivia reward arrives, so the player must watch
        // the video to go on.
        view.findViewById(R.id.continue_button).setVisibility(View.GONE);
        view.findViewById(R.id.chance_video_ad_area).setVisibility(View.VISIBLE);
        view.findViewById(R.id.second_chance_screen).setVisibility(View.VISIBLE);
    }

    private void showEndGameScreen() {
        gameStarted = true;
        // Division comes first, so hints are paid per whole block: 7 correct answers with
        // hintsEvery 3 and bonus 2 give 7 / 3 = 2, then 2 * 2 = 4 hints.
        int receivedHints = correctAnswers / TriviaManager.getSharedInstance().getHintsEvery() * TriviaManager.getSharedInstance().getHintsBonus();
        UserManager.getSharedInstance().addHints(receivedHints, "hint_trivia_earned");
        ((TextView) view.findViewById(R.id.finish_correct_answers_label)).setText(getString(R.string.right_answers) + " " + correctAnswers);
        ((TextView) view.findViewById(R.id.received_hints_label)).setText(getString(R.string.received_hints) + " " + receivedHints);
        view.findViewById(R.id.second_chance_screen).setVisibility(View.GONE);
        view.findViewById(R.id.trivia_marathon_finished_screen).setVisibility(View.VISIBLE);
    }

    private void showQuestions() {
        // During a run this switches to the play area and shows the next open question; before a
        // run it only shows the start screen.
        if (gameStarted) {
            view.findViewById(R.id.play_area).setVisibility(View.VISIBLE);
            view.findViewById(R.id.buy_area).setVisibility(View.GONE);
            view.findViewById(R.id.start_screen).setVisibility(View.GONE);
            nextUnsolvedQuestion();
        } else {
            showGameStart();
        }
    }

    private void showGameStart() {
        view.findViewById(R.id.play_area).setVisibility(View.GONE);
        view.findViewById(R.id.start_screen).setVisibility(View.VISIBLE);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdsManager.RewardEvent event) {
        // Only trivia rewards count; being sticky, a reward posted before registration is handled
        // as soon as the fragment registers.
        if (event.getReward().isTrivia()) {
            view.findViewById(R.id.continue_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.chance_video_ad_area).setVisibility(View.INVISIBLE);
            // Clears the offer so a later endGame in this run goes straight to the finished
            // screen.
            hasSecondChance = false;
        }
    }

    /**
     * The list is replaced before a game starts, or when the game has no question to show (none
     * at its start, or the stock ran out), so a refresh cannot swap questions during a run.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TriviaManager.TriviaQuestionsUpdateEvent event) {
        if (!gameStarted || currentQuestion == null)
            updateQuestions();
    }

}
