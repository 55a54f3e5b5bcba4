/*
 * Runs the screen for one word-puzzle game: onCreate looks up the GameModel from intent extras,
 * and init, which onCreate does not call, then builds the action bar, the in-app keyboard, the ad
 * banner and the GameField and GameFieldImageView pair. Board taps go through cellClicked, which
 * moves the highlight, zooms and shows the keyboard. Keyboard buttons and hints go through
 * enterLetter, which feeds mBoard.inputLetter and, when input succeeds, refreshes the unsolved
 * count, which can open the finish dialog. Reward and hint changes arrive as EventBus events that
 * refresh the hint label. mBoard, mBoardView and mKeyboardView are shared by almost every method
 * and stay null until init has run.
 */
package org.torrinex.global.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES11;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.activities.CustomActivity;
import org.torrinex.global.games.crossword.CrosswordGameActivity;
import org.torrinex.global.games.crossword.CrosswordQuestionsActivity;
import org.torrinex.global.games.field.GameField;
import org.torrinex.global.games.field.GameFieldCell;
import org.torrinex.global.games.field.GameFieldImageView;
import org.torrinex.global.games.field.utils.TouchImageView;
import org.torrinex.global.games.keyboard.KeyboardView;
import org.torrinex.global.games.skanword.SkanwordGameActivity;
import org.torrinex.global.games.skanword.SkanwordQuestionsActivity;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.GamesUtils;
import org.torrinex.global.managers.ImagesManager;
import org.torrinex.global.managers.ShopManager;
import org.torrinex.global.managers.TutorialManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.network.social.SocialNetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.GameModel;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.models.QuestionModel;
import org.torrinex.global.models.skanword.CellModel;
import org.torrinex.global.models.skanword.SkanwordModel;
import org.torrinex.global.utils.ImagePopup;
import org.torrinex.global.utils.Paints;
import org.torrinex.global.utils.Utils;
import org.torrinex.global.utils.widget.AutofitTextView;
import org.torrinex.global.widgets.GameFinishAlert;
import org.torrinex.global.widgets.dialogs.AdsDialogFragment;
import org.torrinex.skanwords.R;

/**
 * Implements the TouchImageView delegate only to receive scroll and scale start callbacks, which
 * are left empty here.
 */
public class GameActivity extends CustomActivity implements TouchImageView.ImageViewDelegate {
    /**
     * Matched in onActivityResult so that only results from the questions list open a question or
     * cell.
     */
    private static final int QUESTIONS_ACTIVITY_REQUEST_CODE = 100;

    /**
     * Makes recalculateField apply the saved zoom or fit-to-screen once, on the first window focus
     * change, and not on every later one.
     */
    private boolean hasSetInitialZoom = false;
    /**
     * Latches once every keyword cell is open, so checkKeyword shows its reward dialog at most
     * once for this activity instance.
     */
    private boolean keywordGuessed = false;

    private GameField mBoard;
    private GameFieldImageView mBoardView;
    /**
     * After init this holds the keyboard's container, not the KeyboardView, so visibility changes
     * hide or show the whole container.
     */
    private ViewGroup mKeyboardView;
    private TextView mHintsCountLabel;
    private View mActionBarView;

    private ViewGroup addViewContainer;
    private DisplayMetrics metrics;
    private SharedPreferences prefs;
    /**
     * One-element array filled by glGetIntegerv; its first value is passed to the board view as
     * the texture size limit.
     */
    protected int[] maxTextureSizes;

    private int mGameType = 0;
    private int mGameDifficulty = 0;

    protected GameModel gameModel;
    private ImagePopup imagePopup;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same extra keys are written by downloadGame when it starts the next game; type
        // defaults to 0 and difficulty to 1.
        this.mGameType = getIntent().getIntExtra("GAME_TYPE_EXTRA", 0);
        this.mGameDifficulty = getIntent().getIntExtra("GAME_DIFFICULTY_EXTRA", 1);
        String id = getIntent().getStringExtra("GAME_ID");
        // Can be null when no game matches the type and id; init then finishes the activity.
        gameModel = GameManager.getSharedInstance().getGame(this.mGameType, id);
    }

    /**
     * Must run after onCreate has set gameModel and before any board or keyboard method, since
     * they all use the views created here.
     */
    protected void init(@Nullable Bundle savedInstanceState) {
        if (gameModel == null) {
            finish();
            return;
        }

        LayoutInflater linflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Queried only when no array was set before, so a value already stored on this instance is
        // kept.
        if (maxTextureSizes == null) {
            maxTextureSizes = new int[1];

            // Query the maximum texture size, first from GLES20, then from GLES11
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSizes, 0);

            // A zero result means the GLES20 query left the value unset, so the GLES11 query is
            // tried next.
            if ( maxTextureSizes[0] == 0 ) {
                GLES11.glGetIntegerv(GLES11.GL_MAX_TEXTURE_SIZE, maxTextureSizes, 0);
            }

            if ( maxTextureSizes[0] == 0 ) {
                maxTextureSizes[0] = GLES11.GL_MAX_TEXTURE_SIZE;
            }
        }

        // Keeps the system soft keyboard hidden, since letters come only from the in-app keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        metrics = new DisplayMetrics();
        // These metrics are handed to the board view in initBoard, so they must be filled before
        // initBoard runs.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            // The custom bar view fills the whole action bar, and the content insets of its parent
            // Toolbar are set to zero so it reaches both edges.
            mActionBarView = linflater.inflate(R.layout.game_action_bar, null);
            android.app.ActionBar.LayoutParams lp = new android.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mActionBarView.setLayoutParams(lp);

            actionBar.setCustomView(mActionBarView);

            ((Toolbar)mActionBarView.getParent()).setContentInsetsAbsolute(0, 0);
        }

        this.addViewContainer = (ViewGroup) findViewById(R.id.ad_view);

        TextView name = (TextView) findViewById(R.id.game_name_label);
        // Shows the game id after a "№" sign.
        name.setText("№" + gameModel.getId());

        mHintsCountLabel = (TextView) mActionBarView.findViewById(R.id.hints_count_label);
        mHintsCountLabel.setText(String.format(Locale.getDefault(), "%d", UserManager.getSharedInstance().getUserHintsCount()));

        // Passes false so startup sends no solved-question event and never opens the finish
        // dialog.
        this.updateQuestionCountLabel(false);

        // The new-video icon follows ad availability only at this moment; nothing in this class
        // updates it afterwards.
        findViewById(R.id.new_video_notification_icon).setVisibility(AdsManager.getSharedInstance().videoAdAvailable() ? View.VISIBLE : View.GONE);
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout comes from getKeyboardLayout, so a subclass can supply a different keyboard.
        mKeyboardView = (KeyboardView) inflater.inflate(getKeyboardLayout(), null);

        mKeyboardView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        ViewGroup keyboardContainer = (ViewGroup) findViewById(R.id.keyboard_container);
        keyboardContainer.addView(mKeyboardView);
        // Swapping the field to the container makes hideKeyboard and showKeyboard toggle the
        // container and whatever else it holds.
        mKeyboardView = keyboardContainer;

        (findViewById(R.id.questionText)).setOnClickListener(
                view -> questionTextClicked()
        );

        this.imagePopup = new ImagePopup(this);

        // initBoard relies on metrics and maxTextureSizes being set above.
        initBoard();

        // The keyboard starts hidden until a cell with a question is chosen.
        hideKeyboard();

        // A saved state means the activity is being recreated, so game_start is logged only on a
        // fresh launch.
        if (savedInstanceState == null) {
            this.sendEvent("game_start");
        }

        AdsManager.getSharedInstance().gameStarted(this);
        // Records tutorial step 3 on every start of a game screen.
        TutorialManager.getSharedInstance().saveTutorialStep(this, TutorialManager.TUTORIAL_GAME_START);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        AdsManager.getSharedInstance().addBanner(this, (ViewGroup) findViewById(R.id.ad_view), layoutParams, true);
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, including recreation, so ads hear the game ended and progress is
        // uploaded each time.
        super.onDestroy();

        AdsManager.getSharedInstance().gameEnded();
        GameManager.getSharedInstance().uploadGameProgress(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Default keyboard layout; subclasses may return another layout, which must still inflate to a
     * KeyboardView.
     */
    protected int getKeyboardLayout() {
        return R.layout.custom_keyboard_layout_ru;
    }
    
    /**
     * Static paint and cell resources are loaded from assets before the field and view are built.
     * The view then renders with the metrics and texture limit from init, and single taps are
     * routed to cellClicked as user clicks.
     */
    private void initBoard() {
    	Paints.init(getAssets());
    	GameFieldCell.init(getAssets());
    	
    	// Attach Views to the Model
        this.mBoardView  = (GameFieldImageView) findViewById(R.id.board);
        this.mBoardView.setDelegate(this);
        mBoard = new GameField(gameModel, this);
        
		this.mBoardView.setGameField(mBoard, metrics, maxTextureSizes[0]);
        
    	registerForContextMenu(mBoardView);
    	
        this.mBoardView.setClickListener(new GameFieldImageView.ClickListener() {

            @Override
            public void onClick(GameField.Position cell) {
                cellClicked(cell, true);
            }

            @Override
            public void onDoubleClick(GameField.Position cell) {
            }

            @Override
            public void onLongClick(GameField.Position cell) {
            }
        });

        // Runs with notify false so a keyword already fully open on load is latched silently,
        // without a reward dialog.
        this.checkKeyword(false);
    }

    /**
     * Awards the win prize and shows the finish dialog. With reshow true (from a doubled video
     * reward) the shown prize is doubled, e.g. 5 becomes 10, the dialog cannot be dismissed and
     * game_finished is not logged again; gameFinished always receives the undoubled prize.
     */
    private void finishGame(boolean reshow) {
        boolean dismissable = true;

        // Sends a negative position through cellClicked so the board highlight moves off the
        // current cell before the dialog appears.
        this.cellClicked(new GameField.Position(-1, -1));
        int prizeCount = GameManager.getSharedInstance().getGameWinPrize(this, this.mGameType, this.mGameDifficulty);

        GameManager.getSharedInstance().gameFinished(this, prizeCount, reshow);

        if (reshow) {
            prizeCount = prizeCount * 2;
        } else  {
            this.sendEvent("game_finished");
        }

        // spellVariantForNumber picks one of three hint strings by the count, so the noun agrees
        // with the number shown.
        GameFinishAlert dialog = new GameFinishAlert(this,String.format(Locale.getDefault(), getString(R.string.game_finished_dialog_dialog_message),
                prizeCount + " " + getString(Utils.spellVariantForNumber(prizeCount,
                        R.string.hint1, R.string.hints, R.string.hints2))), reshow ? false : dismissable);
        dialog.setAlertResultListener(new GameFinishAlert.AlertResultInterface() {
            @Override
            public void onNextGame() {
                // getNextGame may return null; downloadGame then logs no_next_game and the
                // activity stays open.
                GameActivity.this.downloadGame(GameManager.getSharedInstance().getNextGame());
            }

            @Override
            public void onExitGame() {
                GameActivity.this.finish();
                GameActivity.this.sendEvent("to_menu");
            }

            @Override
            public void onDouble() {
                // Only requests the doubling video; the doubled prize comes later through the
                // RewardEvent handler, which calls finishGame(true).
                GameActivity.this.sendEvent("game_win_double_video_reward", new AdsManager.Reward().setDoubled());
                dialog.dismiss();
            }

            @Override
            public void onShare() {
                GameActivity.this.sendEvent("share_game_finish");

                // Shares a link through the social network manager when sharing is active, and
                // falls back to a generic share post otherwise.
                if (SettingsManager.getSharedInstance().isSharingActive()) {
                    SocialNetworkManager.getSharedInstance().shareLink(GameActivity.this);
                } else {
                    Utils.sharePost(GameActivity.this, null);
                }
            }
        });

        dialog.show();
    }

    /**
     * Shows tutorial overlays only when the board exists and TutorialManager accepts the step.
     * Step 4 is saved by cellClicked when its overlay is dismissed; step 5 is saved here after its
     * queue is shown.
     */
    private void showTutorial(int step) {
        if (this.mBoard == null) {
            return;
        }

        if (!TutorialManager.getSharedInstance().makeTutorialStep(this, step)) {
            return;
        }

        if (step == TutorialManager.TUTORIAL_GAME_OPENED) {
            int[] arr = new int[2];
            this.mBoardView.getLocationOnScreen(arr);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Highlights a 300 by 300 rounded rectangle at the screen centre and lets touches pass
            // through, so the first cell tap both reaches the board and dismisses the overlay.
            new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.choose_cell_tutorial))
                    .focusRectAtPosition(displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2, 300, 300)
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .enableTouchOnFocusedView(true)
                    .roundRectRadius(6)
                    .titleGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                    .titleSize(20, 2)
                    .build()
                    .show();
        } else if (step == TutorialManager.TUTORIAL_NEXT_WORD_CLICKED) {
            FancyShowCaseView hint = new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.use_hint_tutorial))
                    .focusOn(findViewById(R.id.use_hint_button))
                    .titleSize(20, 2)
                    .build();

            FancyShowCaseView questions = new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.questions_tutorial))
                    .focusOn(findViewById(R.id.questions_list_button))
                    .titleSize(20, 2)
                    .build();

            FancyShowCaseView video = new FancyShowCaseView.Builder(this)
                    .title(getString(R.string.video_hint_tutorial))
                    .focusOn(findViewById(R.id.new_video_icon))
                    .titleSize(20, 2)
                    .build();

            // The three overlays appear in order: hint button, questions list button, then video
            // icon.
            new FancyShowCaseQueue().add(hint).add(questions).add(video).show();

            TutorialManager.getSharedInstance().saveTutorialStep(this, step);
        }
    }

    /**
     * Programmatic selection; byUser is false.
     */
    public void cellClicked(GameField.Position position) {
        this.cellClicked(position, false);
    }

    /**
     * Moves the highlight to a board position and updates the view, keyboard and question text.
     * Any visible tutorial overlay is closed first and step 4 recorded. A missing board finishes
     * the activity, and a null position does nothing more.
     */
    public void cellClicked(GameField.Position position, boolean byUser) {
        if (FancyShowCaseView.isVisible(this)) {
            FancyShowCaseView.hideCurrent(this);
            TutorialManager.getSharedInstance().saveTutorialStep(this, TutorialManager.TUTORIAL_GAME_OPENED);
        }

        if (this.mBoard == null || this.mBoardView == null) {
            finish();
            return;
        }

        if (position == null) {
            return;
        }

        // Step 5 is offered as soon as a question is highlighted before this click is applied.
        if (this.mBoard.getHighlightQuestion() != null) {
            showTutorial(TutorialManager.TUTORIAL_NEXT_WORD_CLICKED);
        }

        this.sendEvent("gameplay_cell_click");

        // Re-tapping the highlighted cell re-renders only when the board can switch question
        // there; otherwise the view stays as it is but the keyboard is still shown.
        boolean needToRender = !position.equals(mBoard.getHighlightPosition()) || mBoard.canChangeQuestion();

        if (needToRender) {
            mBoard.setHighlightLetter(position);
            mBoard.userClick = true;
            mBoardView.zoomIn();

            render(false);
            mBoardView.ensureVisible(mBoard.getHighlightPosition());
        }

        // Shown first and hidden again when the new position has no question, so the keyboard
        // stays only on cells that belong to a question.
        showKeyboard();

        if (this.mBoard.getHighlightQuestion() == null) {
            hideKeyboard();
        }

        this.updateQuestionTextView();
    }

    /**
     * Downloads images for the next game, then starts the crossword or skanword activity chosen by
     * the game's type name and finishes this one. Finishing happens even when the type matches
     * neither. On failure only an analytics event with the url and message is sent and this screen
     * stays open.
     */
    private void downloadGame(final ProgressModel progressModel) {
        if (progressModel == null) {
            this.sendEvent("no_next_game");
            return;
        }

        EventManager.getInstance().sendCustomEvent(this, "images_start_download", null);
        ImagesManager.getSharedInstance().downloadGame(this, progressModel, false, new ImagesManager.ImageDownloadComplete() {
            @Override
            public void onComplete() {
                EventManager.getInstance().sendCustomEvent(GameActivity.this, "images_complete", null);
                Intent intent = null;

                String type = GameManager.getSharedInstance().getTypeModelNameForCode(progressModel.getGameType());

                if (type.equals("cross")) {
                    intent = new Intent(GameActivity.this, CrosswordGameActivity.class);
                } else if (type.equals("scan")) {
                    intent = new Intent(GameActivity.this, SkanwordGameActivity.class);
                }

                if (intent != null) {
                    GameActivity.this.sendEvent("gameplay_next_cell");

                    intent.putExtra("GAME_ID", progressModel.getRealGameIdString());
                    intent.putExtra("GAME_TYPE_EXTRA", GameActivity.this.mGameType);
                    intent.putExtra("GAME_DIFFICULTY_EXTRA", progressModel.getLevel());
                    GameActivity.this.startActivity(intent);
                }

                GameActivity.this.finish();
            }

            @Override
            public void onFailed(String cause, Exception e, String url) {
                HashMap<String, String> add = new HashMap<>();
                add.put("url", url);
                add.put("message", e != null ? e.getMessage() : "unknown");
                EventManager.getInstance().sendCustomEvent(GameActivity.this, "images_failed_" + cause, add);
            }

            @Override
            public void onProgress(int loaded) {

            }
        });
    }

    /**
     * Switches question only when the solution differs from the highlighted one, so reopening the
     * same question keeps the current cell.
     */
    private void openQuestion(QuestionModel questionModel) {
        if (mBoard.getHighlightQuestion() == null || !questionModel.getSolution().equals(mBoard.getHighlightQuestion().getSolution())) {
            mBoard.setHighlightQuestion(questionModel);
        }

        showKeyboard();

        mBoardView.zoomIn();
        render(false);
        mBoardView.ensureVisible(mBoard.getHighlightPosition());
        this.updateQuestionTextView();
    }

    /**
     * Runs on every focus change; recalculateField acts only the first time, and showTutorial(4)
     * is gated by TutorialManager.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.recalculateField();
        showTutorial(TutorialManager.TUTORIAL_GAME_OPENED);
    }


    /**
     * Reads "initialZoom" as a string. A value that fails to parse counts as 0, and any value
     * within 0.01 of zero fits the board to the screen; for example "1.5" sets a render scale of
     * 1.5, while "abc" fits to screen.
     */
    private void recalculateField() {
        if (!this.hasSetInitialZoom) {
            String zoomStr = prefs.getString("initialZoom", "0");
            float zoom = 0;
            try {
                zoom = Float.parseFloat(zoomStr);
            }
            catch (NumberFormatException e) {
            }
            if (Math.abs(zoom) < 0.01f) {
                this.mBoardView.fitToScreen();
            }
            else {
                this.mBoardView.setRenderScale(zoom);
            }
            this.hasSetInitialZoom = true;
            render(false);
        }

    }

    /**
     * forceRenderAll is true only after input that changed the solved state; the view takes focus
     * after each render.
     */
    private void render(boolean forceRenderAll) {
        mBoardView.render( forceRenderAll );
        mBoardView.requestFocus();
    }

    // Keyboard button clicked
    public void keyboardDeleteButtonClicked(View view) {
        // Delete sends a null letter to inputLetter.
        enterLetter();
    }
    
    public void keyboardButtonClicked(View v) {
        Button b = (Button) v;
        // The letter entered is the pressed button's text.
        enterLetter(b.getText().toString());
    }

    public void keyboardSpaceButtonClicked(View view) {
        enterLetter(" ");
    }
    
    public void keyboardHideButtonClicked(View v) {
    	hideKeyboard();
    }

    @Override
    public void scrollStarted() {

    }

    @Override
    public void scaleStarted() {

    }

    /**
     * Acts only when visibility actually changes, then re-centres the highlighted cell for the new
     * board size.
     */
    private void hideKeyboard() {
    	if (mKeyboardView.getVisibility() != View.GONE) {
            mKeyboardView.setVisibility(View.GONE);
            this.updateBoardViewPosition(false);
        }
    }

	private void showKeyboard() {
    	if (mKeyboardView.getVisibility() != View.VISIBLE) {
			mKeyboardView.setVisibility(View.VISIBLE);
            this.updateBoardViewPosition(false);
    	}
	}

    /**
     * Posted to the main looper so ensureVisible runs on a later pass of the loop, not inside the
     * visibility change. With delayedKeyboard true it waits 250 ms and shows the keyboard first;
     * this class calls it only with false.
     */
    private void updateBoardViewPosition(final boolean delayedKeyboard) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (delayedKeyboard) {
                    showKeyboard();
                }

                GameActivity.this.mBoardView.ensureVisible(GameActivity.this.mBoard.getHighlightPosition());
            }
        }, delayedKeyboard ? 250 : 1);
    }

    private void openAll() {
        for (QuestionModel question : gameModel.getQuestions()) {
            for (int i = 0; i < question.getLength(); i++) {
                if (gameModel.getQuestions().length - GamesUtils.getSharedInstance().getQuestionCompleteCount(gameModel) < 1) {
                    return;
                }
                int x = 0;
                int y = 0;
                if (question.isVerticalOrientation()) {
                    x = question.getAnswerStartX();
                    y = question.getAnswerStartY() + i;
                } else {
                    x = question.getAnswerStartX() + i;
                    y = question.getAnswerStartY();
                }
                Log.d("Cell"," " + x + "  " + y);
                GameField.Position cellPostition = new GameField.Position(x, y);
                cellClicked(cellPostition);
                String c = GamesUtils.getSharedInstance().getRealAnswerInCell(gameModel, cellPostition);
                enterLetter(c, true);
            }
        }
    }

    /**
     * Fills the highlighted cell with its real letter. Without a highlighted question a dialog
     * asks the user to pick one, and with no hints left the shop opens. A hint is charged only
     * when the cell was not already opened and its question was not complete, so re-hinting an
     * open cell is free.
     */
    private void useHint() {
        if (mBoard.getHighlightQuestion() == null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(getString(R.string.hint_use_dialog_title));
            adb.setMessage(getString(R.string.hint_use_select_need_dialog_message));
            adb.setPositiveButton(getString(R.string.ok_button_name), (dialog, which) -> {
            });
            adb.show();
            this.sendEvent("no_cell_for_hint");
        } else {
            if (UserManager.getSharedInstance().getUserHintsCount() < 1) {
                ShopManager.getSharedInstance().openShop(this, getString(R.string.not_enough_hints));
            } else {
                this.sendEvent("hint_use");

                // Both checks are read before enterLetter, because entering the letter changes the
                // opened and complete state.
                boolean hinted = GamesUtils.getSharedInstance().isOpenedForPosition(gameModel, mBoard.getHighlightPosition());
                boolean complete = GamesUtils.getSharedInstance().isQuestionComplete(gameModel, mBoard.getHighlightQuestion());
                String c = GamesUtils.getSharedInstance().getRealAnswerInCell(gameModel, mBoard.getHighlightPosition());
                enterLetter(c, true);

                if (!hinted && !complete) {
                    UserManager.getSharedInstance().useHint();
                    mHintsCountLabel.setText(String.format(Locale.getDefault(), "%d", UserManager.getSharedInstance().getUserHintsCount()));
                }
            }
        }
    }

    /**
     * Unsolved count is total questions minus solved ones; e.g. 20 questions with 20 solved gives
     * 0, and with showFinish true that opens the finish dialog.
     */
    private void updateQuestionCountLabel(boolean showFinish) {
        if (showFinish) {
            this.sendEvent("gameplay_question_solved");
        }

        int unsolvedQuestionCount = gameModel.getQuestions().length - GameManager.getSharedInstance().getProgressModel(gameModel).getSolvedQuestionsCount();

        ((TextView) mActionBarView.findViewById(R.id.questions_count_label))
                .setText(String.format(Locale.getDefault(), "%d", unsolvedQuestionCount));

        if (showFinish && unsolvedQuestionCount == 0) {
            finishGame(false);
        }
    }

    private void enterLetter() {
        this.enterLetter(null);
    }

    private void enterLetter(String c) {
        this.enterLetter(c, false);
    }

    /**
     * A positive result from inputLetter forces a full re-render and refreshes the unsolved count
     * and question text; the keyword check runs after every input, whatever the result.
     */
    private void enterLetter(String c, boolean byHint) {
        this.sendEvent("gameplay_enter_letter_" + (byHint ? "hint" : "keyboard"));
        int inputResult = mBoard.inputLetter(c, byHint);
        render(inputResult > 0);
        if (mBoard.getHighlightPosition() != null) {
            mBoardView.ensureVisible(mBoard.getHighlightPosition());
        }

        if (inputResult > 0) {
            this.updateQuestionCountLabel(true);
            this.updateQuestionTextView();
        }

        this.checkKeyword(true);
    }

    /**
     * Single click handler dispatched on the view id; each action logs its own analytics event
     * before acting.
     */
    public void click (View v) {
        switch (v.getId()) {
            case R.id.watchVideoButton:
                AdsManager.Reward reward = new AdsManager.Reward()
                        .setMessage(String.format(Locale.getDefault(), getString(R.string.hints_reward_dialog_message), SettingsManager.getSharedInstance().getGameSettings().getRewardVideoPrizeText()))
                        .setHints(SettingsManager.getSharedInstance().getGameSettings().getAdsHints());
                this.sendEvent("video_reward_hint", reward);
                break;
            case R.id.use_hint_button:
                this.sendEvent("game_action_hint");
                this.useHint();
                break;
            case R.id.questions_list_button:
                this.sendEvent("game_action_questions");
                this.openQuestionsList();
                break;
            case R.id.questionPrevious:
                this.sendEvent("game_action_prev");
                this.moveToNextQuestion(false);
                break;
            case R.id.questionNext:
                this.sendEvent("game_action_next");
                this.moveToNextQuestion(true);
                break;
            case R.id.AskButton:
                this.sendEvent("game_action_help");
                // Asking for help works only for a highlighted text question; the dialog gets the
                // question with its partly solved answer.
                if (this.checkQuestionHelp()) {
                    AdsDialogFragment dialogFragment = new AdsDialogFragment()
                            .setType(AdsDialogFragment.DialogType.ASK_HELP);
                    dialogFragment.setText(this.getQuestionText());
                    dialogFragment.show(this.getFragmentManager(), "ads_dialog");
                }
                break;
        }

    }

    /**
     * Returns true only for a highlighted text question; both failure cases show the same message
     * but log different events.
     */
    private boolean checkQuestionHelp() {
        boolean canAsk = false;

        if (this.mBoard.getHighlightQuestion() == null) {
            Utils.showMessageDialog(this, getString(R.string.ask_for_help), getString(R.string.choose_text_question));
            this.sendEvent("no_question_to_ask");
        } else if (!this.mBoard.getHighlightQuestion().isTextQuestion()) {
            Utils.showMessageDialog(this, getString(R.string.ask_for_help), getString(R.string.choose_text_question));
            this.sendEvent("not_text_question");
        } else {
            canAsk = true;
        }

        return  canAsk;
    }

    /**
     * Builds "<question> <is> <answer>", with unopened cells written as "*" and the answer
     * lowercased. For a four-letter answer whose first and third cells are open as K and T, the
     * answer part is "k*t*".
     */
    private String getQuestionText() {
        StringBuilder builder = new StringBuilder();
        String word = "";

        for (int i = 0; i < this.mBoard.getHighlightQuestion().getLength(); i++) {
            // Horizontal answers step in x and vertical ones in y from the answer's start cell.
            int x = this.mBoard.getHighlightQuestion().getAnswerStartX() + (!this.mBoard.getHighlightQuestion().isVerticalOrientation() ? i : 0);
            int y = this.mBoard.getHighlightQuestion().getAnswerStartY() + (this.mBoard.getHighlightQuestion().isVerticalOrientation() ? i : 0);
            String c = GamesUtils.getSharedInstance().getAnswerForPosition(gameModel, x, y);

            if (GamesUtils.getSharedInstance().isOpenedForPosition(gameModel, new GameField.Position(x, y))) {
                word += c;
            } else {
                word += "*";
            }
        }

        builder.append(this.mBoard.getHighlightQuestion().getQuestionText()).append(" ").append(getString(R.string.is)).append(" ").append(word.toLowerCase());

        return builder.toString();
    }

    private void moveToNextQuestion(boolean forward) {
        // The current highlighted question, possibly null, is passed so GamesUtils picks the
        // neighbour in the chosen direction; the result is opened as the questions list opens one.
        this.openQuestion(GamesUtils.getSharedInstance().getNextQuestion(gameModel, this.mBoard.getHighlightQuestion(), forward));
    }

    /**
     * Skanword games open the skanword question list and all others the crossword list; the chosen
     * question or cell comes back through onActivityResult.
     */
    private void openQuestionsList() {
        Intent intent;

        if (gameModel.getClass() == SkanwordModel.class) {
            intent = new Intent(this, SkanwordQuestionsActivity.class);
        } else {
            intent = new Intent(this, CrosswordQuestionsActivity.class);
        }

        intent.putExtra("GAME_MODEL_EXTRA", gameModel);
        startActivityForResult(intent, QUESTIONS_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Image questions show a fixed caption instead of text; with no highlighted question the label
     * keeps its previous text.
     */
    public void updateQuestionTextView() {
        if (this.mBoard.getHighlightQuestion() != null) {
            if (this.mBoard.getHighlightQuestion().isTextQuestion()) {
                ((AutofitTextView)findViewById(R.id.questionText)).setText(mBoard.getHighlightQuestion().getQuestionText());
            } else {
                ((AutofitTextView)findViewById(R.id.questionText)).setText(getString(R.string.image_question));
            }
        }
    }

    /**
     * For image questions, opens the question's bitmap from the app files directory in a popup
     * that closes on tap; text questions, or no highlighted question, do nothing.
     */
    private void questionTextClicked() {
        if (mBoard.getHighlightQuestion() != null && !mBoard.getHighlightQuestion().isTextQuestion()) {
            this.imagePopup.setBackgroundColor(getResources().getColor(R.color.image_background_color));
            this.imagePopup.setHideCloseIcon(true);
            this.imagePopup.setImageOnClickClose(true);
            this.imagePopup.initiatePopup(new BitmapDrawable(getResources(), Utils.getQuestionImageBitmap(Utils.getFilesDir(this).getAbsolutePath(), mBoard.getHighlightQuestion())));
        }
    }


    /**
     * Rewards the keyword once all its cells are open. It needs a keyword and a positive keyword
     * prize, and stops at the first unopened cell. When notify is true the prize is granted and a
     * dialog offers to take it or to double it by watching a video.
     */
    private void checkKeyword(boolean notify) {
        if (!this.keywordGuessed) {
            if (gameModel.getKeyword() != null) {
                if (SettingsManager.getSharedInstance().getGameSettings().getKeywordPrize() > 0) {
                    for (CellModel cellmodel : gameModel.getKeyword().getCells()) {
                        if (!GamesUtils.getSharedInstance().isOpenedForPosition(gameModel, new GameField.Position(cellmodel.getX(), cellmodel.getY())))
                            return;
                    }
                    this.keywordGuessed = true;
                    if (notify) {
                        GameManager.getSharedInstance().keywordSolved(this);
                        String prizeText = String.format(Locale.getDefault(), getString(R.string.keyword_reward_dialog_message), SettingsManager.getSharedInstance().getGameSettings().getKeywordPrizeText());
                        AlertDialog.Builder adb = new AlertDialog.Builder(this);
                        adb.setTitle(getString(R.string.keyword_reward_title));
                        adb.setMessage(prizeText);
                        adb.setNegativeButton(R.string.take_button_title, (dialogInterface, i) -> {
                        });
                        // Doubling sends a video reward event worth the keyword prize in hints;
                        // the take button adds nothing beyond the prize already granted.
                        adb.setPositiveButton(getString(R.string.double_button_title), (dialog, which) -> {
                            AdsManager.Reward reward = new AdsManager.Reward()
                                    .setHints(SettingsManager.getSharedInstance().getGameSettings().getKeywordPrize())
                                    .setMessage(prizeText);
                            this.sendEvent("video_reward_keyword", reward);
                        });
                        adb.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A question is matched by its solution string. When none matches, including when extras
        // are missing and the placeholder "null" is used, the serialized SELECTED_POSITION_EXTRA
        // cell is selected instead.
        if (requestCode == QUESTIONS_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String solution;

                if (extras != null) {
                    solution = extras.getString("SELECTED_QUESTION_EXTRA", "null");
                } else {
                    solution = "null";
                }

                QuestionModel question = null;

                for (QuestionModel _question : gameModel.getQuestions()) {
                    if (_question.getSolution() != null && _question.getSolution().equals(solution)) {
                        question = _question;
                        break;
                    }
                }

                if (question != null)  {
                    this.openQuestion(question);
                } else {
                    GameField.Position position = extras != null
                            ? (GameField.Position) extras.getSerializable("SELECTED_POSITION_EXTRA") : null;

                    if (position != null) {
                        this.cellClicked(position);
                    }
                }
            }
        }
    }

    /**
     * Sticky reward events can be delivered again, so after re-showing the finish dialog the
     * doubled flag is cleared to stop a second doubled dialog; the event is removed once the
     * reward is complete.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdsManager.RewardEvent event) {
        mHintsCountLabel.setText(String.format(Locale.getDefault(), "%d", UserManager.getSharedInstance().getUserHintsCount()));

        if (event.getReward().doubled) {
            this.finishGame(true);

            event.getReward().doubled = false;
        }

        if (event.getReward().isComplete()) {
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    /**
     * Plain hint-count changes only refresh the action bar label.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserManager.HintsUpdateEvent event) {
        mHintsCountLabel.setText(String.format(Locale.getDefault(), "%d", UserManager.getSharedInstance().getUserHintsCount()));
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(AdsManager.RewardDialogEvent event) {
        // The base class handles the reward dialog; this class then refreshes the hint count
        // shown.
        super.onMessageEvent(event);

        mHintsCountLabel.setText(String.format(Locale.getDefault(), "%d", UserManager.getSharedInstance().getUserHintsCount()));
    }
}
