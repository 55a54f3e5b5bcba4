/*
 * Reads and writes the per-cell letters and hint flags of a crossword grid, which a ProgressModel
 * keeps as one flat row-major array indexed by width * down + across, and finds the ProgressModel
 * of a GameModel through GameManager. A question's completion is worked out lazily: one in state
 * UNKNOWN is checked against its solution and moved to COMPLETE or CLEAR, and completion rewrites
 * its letters in upper case. isOpenedForPosition and getKeyword then read those upper-case letters
 * as fixed ones. saveProgressForModel ties the parts together: it recounts solved questions,
 * rebuilds the keyword text, stores the record in the database and remembers the game as the last
 * one played for its type.
 */
package org.torrinex.global.managers;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.torrinex.global.database.DataBaseManager;
import org.torrinex.global.games.field.GameField;
import org.torrinex.global.models.GameModel;
import org.torrinex.global.models.KeywordModel;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.models.QuestionModel;
import org.torrinex.global.models.skanword.CellModel;
import org.torrinex.skanwords.CustomApplication;

public class GamesUtils {

    /**
     * Created on the first call to getSharedInstance and reused after that.
     */
    private static GamesUtils sharedInstance = null;

    public static GamesUtils getSharedInstance() {
        if (sharedInstance == null)
            sharedInstance = new GamesUtils();
        return sharedInstance;
    }

    public String getAnswerForPosition(GameModel gameModel, int across, int down) {
        if (gameModel == null)
            return null;
        ProgressModel gameProgressModel = GameManager.getSharedInstance().getProgressModel(gameModel);
        return getAnswerForPosition(gameProgressModel, across, down);
    }

    public String getAnswerForPosition(ProgressModel progressModel, int across, int down) {
        if (progressModel == null)
            return null;
        // Row-major index: with width 10, across 3 and down 2 the cell is number 23.
        int pos = progressModel.getWidth() * down + across;
        return progressModel.getAnswerForNum(pos);
    }

    public boolean getHintForPosition(GameModel gameModel, GameField.Position position) {
        return getHintForPosition(gameModel, position.getAcross(), position.getDown());
    }

    public boolean getHintForPosition(GameModel gameModel, int across, int down) {
        if (gameModel == null)
            return false;
        ProgressModel gameProgressModel = GameManager.getSharedInstance().getProgressModel(gameModel);
        return getHintForPosition(gameProgressModel, across, down);
    }

    public boolean getHintForPosition(ProgressModel progressModel, int across, int down) {
        if (progressModel == null)
            return false;
        int pos = progressModel.getWidth() * down + across;
        return progressModel.getHintForNum(pos);
    }

    public boolean isOpenedForPosition(GameModel gameModel, GameField.Position position) {
        boolean hint = getHintForPosition(gameModel, position);
        boolean isQuestionComplete = false;
        for (QuestionModel questionModel : getQuestionsForCell(gameModel, position)) {
            if (isQuestionComplete(gameModel, questionModel)) {
                isQuestionComplete = true;
                break;
            }
        }
        return hint || isQuestionComplete;
    }

    public boolean isOpenedForPosition(ProgressModel progressModel, int across, int down) {
        boolean hint = getHintForPosition(progressModel, across, down);
        String val = getAnswerForPosition(progressModel, across, down);
        // A cell counts as opened when it is hinted or its letter is upper case, which is the mark
        // isQuestionComplete puts on solved letters; a single space is its own upper case, so it
        // is excluded. For example "A" is opened and "a" is not.
        boolean isUpper = !val.equals(" ") && val.equals(val.toUpperCase());
        return hint || isUpper;
    }

    public int getQuestionCompleteCount(GameModel gameModel) {
        ProgressModel progressModel = GameManager.getSharedInstance().getProgressModel(gameModel);
        // Returns the count last stored by saveProgressForModel rather than counting again; the
        // overload below recounts.
        return progressModel.getSolvedQuestionsCount();
    }

    public int getQuestionCompleteCount(ProgressModel progressModel, GameModel gameModel) {
        int res = 0;
        for (QuestionModel questionModel : gameModel.getQuestions()) {
            // Each call may settle the state of UNKNOWN questions and upper-case the letters of
            // the solved ones as a side effect.
            res += isQuestionComplete(progressModel, questionModel) ? 1 : 0;
        }
        return res;
    }

    public List<QuestionModel> getQuestionsForCell(GameModel gameModel, GameField.Position position) {
        ArrayList<QuestionModel> questions = new ArrayList<>();
        for (QuestionModel question : gameModel.getQuestions()) {
            // A vertical question matches when its start column equals across and down lies in
            // [startY, startY + length); a horizontal one mirrors this on the row. For example, a
            // horizontal question at x 2, y 5 with length 4 covers across 2 to 5 on row 5.
            if ((!question.isVerticalOrientation() || question.getAnswerStartX() == position.getAcross()) &&
                    (question.isVerticalOrientation() || question.getAnswerStartY() == position.getDown()) &&
                    (!question.isVerticalOrientation() || question.getAnswerStartY() <= position.getDown() && question.getAnswerStartY() + question.getLength() > position.getDown()) &&
                    (question.isVerticalOrientation() || question.getAnswerStartX() <= position.getAcross() && question.getAnswerStartX() + question.getLength() > position.getAcross())) {
                questions.add(question);
            }
        }
        return questions;
    }

    public String getRealAnswerInCell(GameModel gameModel, int across, int down) {
        String answer = null;
        // With a mask the letter is read directly, indexed [across][down]; without one it is cut
        // from the first question crossing the cell.
        String[][] mask = gameModel.getMask();
        if (mask == null) {
            int pos = 0;
            for (QuestionModel questionModel : gameModel.getQuestions()) {
                if (questionModel.isVerticalOrientation()) {
                    if (across == questionModel.getAnswerStartX() && down >= questionModel.getAnswerStartY() && down < questionModel.getAnswerStartY() + questionModel.getLength()) {
                        answer = questionModel.getSolution();
                        pos = down - questionModel.getAnswerStartY();
                        break;
                    }
                } else {
                    if (down == questionModel.getAnswerStartY() && across >= questionModel.getAnswerStartX() && across < questionModel.getAnswerStartX() + questionModel.getLength()) {
                        answer = questionModel.getSolution();
                        pos = across - questionModel.getAnswerStartX();
                        break;
                    }
                }
            }
            // The range check returns null when the solution is shorter than the question's
            // length, and also when no question crosses the cell.
            return answer != null && (pos >= 0 && pos < answer.length()) ? answer.substring(pos, pos + 1) : null;
        } else {
            return mask[across][down];
        }
    }

    public String getRealAnswerInCell(GameModel gameModel, GameField.Position position) {
        // Negative coordinates and a null game give null instead of reaching the lookup.
        return gameModel != null && position.getAcross() >= 0 && position.getDown() >= 0 ? getRealAnswerInCell(gameModel, position.getAcross(), position.getDown()) : null;
    }

    public void setAnswerInPosition(GameModel gameModel, String answerLetter, GameField.Position position, boolean isHint) {
        if (gameModel != null) {
            ProgressModel progressModel = GameManager.getSharedInstance().getProgressModel(gameModel);
            // Letters are stored in lower case, so upper case stays free to mark solved letters.
            progressModel.setAnswer(answerLetter != null ? answerLetter.toLowerCase() : null, position.getDown() * gameModel.getWidth() + position.getAcross(), isHint);
        }
    }

    public void saveProgressForModel(GameModel game) {
        if (game != null) {
            ProgressModel gameProgressModel = GameManager.getSharedInstance().getProgressModel(game);
            // The recount runs before the keyword is built because it upper-cases the letters of
            // newly solved questions, and getKeyword reads upper case as fixed.
            gameProgressModel.setSolvedQuestionsCount(GamesUtils.getSharedInstance().getQuestionCompleteCount(gameProgressModel, game));
            gameProgressModel.setKeyword(getKeyword(game, gameProgressModel));
            DataBaseManager.getInstance(null).getRecordsTableManager().saveProgress(gameProgressModel);
            // The key joins a fixed prefix with the game type, the same key that isLastPlayedGame
            // reads.
            PreferencesManager.getSharedInstance().setStringPref(CustomApplication.getInstance().getApplicationContext(), "LAST_PLAYED_GAME_ID_KEY_" + gameProgressModel.getGameType(), game.getId());
        }
    }

    public String getOriginalMaskFromModel(GameModel gameModel) {
        int width = gameModel.getWidth();
        int height = gameModel.getHeight();
        StringBuilder mask = new StringBuilder();
        // The grid is read column-major while the output is built row by row (y in the outer
        // loop), so the result has width * height characters in reading order.
        String[][] grid = gameModel.getMask();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                String answer = grid[x][y];
                // Empty cells, held as null or the text "false", become a space so every cell
                // keeps exactly one character.
                if (answer != null && !answer.equals("false")) {
                    mask.append(answer);
                } else {
                    mask.append(' ');
                }
            }
        }
        Log.d("original mask", "id - " + gameModel.getId() + "  width - " + gameModel.getWidth() + "  height - " + gameModel.getHeight() + "  length - " + mask.toString().length());
        return mask.toString();
    }

    public boolean isQuestionComplete(ProgressModel progressModel, QuestionModel questionModel) {
        boolean isQuestionComplete = false;
        if (progressModel != null && questionModel != null) {
            // Only UNKNOWN questions are evaluated; a COMPLETE or CLEAR state stays on the
            // QuestionModel and is returned as is on later calls.
            if (questionModel.getState() == QuestionState.UNKNOWN) {
                String answer = "";
                for (int i = 0; i < questionModel.getLength(); i++) {
                    int x = questionModel.getAnswerStartX() + (!questionModel.isVerticalOrientation() ? i : 0);
                    int y = questionModel.getAnswerStartY() + (questionModel.isVerticalOrientation() ? i : 0);
                    int pos = progressModel.getWidth() * y + x;
                    answer = answer + progressModel.getAnswerForNum(pos);
                }
                answer = answer.toLowerCase();
                // The player's letters are lower-cased before the comparison, so a match needs the
                // stored solution to be lower case.
                if (answer.equals(questionModel.getSolution())) {
                    questionModel.setState(QuestionState.COMPLETE);
                    // Solved letters are stored in upper case to mark them as fixed
                    for (int i = 0; i < questionModel.getLength(); i++) {
                        int x = questionModel.getAnswerStartX() + (!questionModel.isVerticalOrientation() ? i : 0);
                        int y = questionModel.getAnswerStartY() + (questionModel.isVerticalOrientation() ? i : 0);
                        int pos = progressModel.getWidth() * y + x;
                        String letter = progressModel.getAnswerForNum(pos).toUpperCase();
                        progressModel.setAnswer(letter, pos, false);
                    }
                } else {
                    questionModel.setState(QuestionState.CLEAR);
                }
            }
            if (questionModel.getState() == QuestionState.COMPLETE) {
                isQuestionComplete = true;
            }
        }
        return isQuestionComplete;
    }

    public boolean isQuestionComplete(GameModel gameModel, QuestionModel questionModel) {
        boolean isQuestionComplete = false;
        if (gameModel != null && questionModel != null) {
            // Looks up the progress only for an UNKNOWN question; a settled state is answered
            // without touching the grid.
            if (questionModel.getState() == QuestionState.UNKNOWN) {
                ProgressModel progressModel = GameManager.getSharedInstance().getProgressModel(gameModel);
                isQuestionComplete = isQuestionComplete(progressModel, questionModel);
            } else if (questionModel.getState() == QuestionState.COMPLETE)
                isQuestionComplete = true;
        }
        return isQuestionComplete;
    }

    /**
     * Steps forward or back through the question array and wraps at both ends; a question not in
     * the array is treated as index 0, and with none the first forward or the last back is given.
     */
    public QuestionModel getNextQuestion(GameModel gameModel, QuestionModel currentQuestionModel, boolean next) {
        if (currentQuestionModel != null) {
            int index = 0;
            // Matches by identity (==), not equals, so only the same instance from the array is
            // found.
            for (int i = 0; i < gameModel.getQuestions().length; i++) {
                if (gameModel.getQuestions()[i] == currentQuestionModel) {
                    index = i;
                    break;
                }
            }
            // With 5 questions, stepping forward from index 4 gives 5, which wraps to 0; stepping
            // back from index 0 gives -1, which wraps to 4.
            index += next ? 1 : -1;
            if (next) {
                if (index >= gameModel.getQuestions().length)
                    index = 0;
            } else {
                if (index < 0)
                    index = gameModel.getQuestions().length - 1;
            }
            return gameModel.getQuestions()[index];
        } else
            return gameModel.getQuestions()[next ? 0 : gameModel.getQuestions().length - 1];
    }

    public boolean isGameStarted(GameModel gameModel) {
        ProgressModel gameProgressModel = GameManager.getSharedInstance().getProgressModel(gameModel);
        return gameProgressModel.hasAnswer();
    }

    public boolean isGameFinished(ProgressModel progressModel) {
        return progressModel.isFinished();
    }

    public boolean isLastPlayedGame(Context context, ProgressModel progressModel) {
        boolean isLastPlayedGame = false;
        if (progressModel != null && progressModel.hasAnswer()) {
            // Only games that have at least one answer are compared; the stored id is written by
            // saveProgressForModel from game.getId().
            String lastPlayedGameId = PreferencesManager.getSharedInstance().getStringPref(context, "LAST_PLAYED_GAME_ID_KEY_" + progressModel.getGameType());
            if (lastPlayedGameId != null)
                isLastPlayedGame = String.valueOf(progressModel.getRealGameId()).equals(lastPlayedGameId);
        }
        return isLastPlayedGame;
    }

    /**
     * Orders by download time with the newest first; equal times compare as 0.
     */
    private Comparator<ProgressModel> comparator = (g1, g2) -> {
        int dateCompare = 0;
        if (g1.getDownloadTime() > g2.getDownloadTime())
            dateCompare = -1;
        else if (g2.getDownloadTime() > g1.getDownloadTime())
            dateCompare = 1;
        return dateCompare;
    };

    public Comparator<ProgressModel> getComparator() {
        return comparator;
    }

    public List<QuestionModel> getSortedQuestions(GameModel mGameModel) {
        ArrayList<QuestionModel> qs = new ArrayList<>(Arrays.asList(mGameModel.getQuestions()));
        // Collections.sort is stable, so solved questions move to the front and each group keeps
        // its array order; comparing can settle UNKNOWN states as a side effect.
        Collections.sort(qs, (questionModel1, questionModel2) -> {
            boolean complete1 = isQuestionComplete(mGameModel, questionModel1);
            boolean complete2 = isQuestionComplete(mGameModel, questionModel2);
            return complete1 == complete2 ? 0 : complete1 ? -1 : 1;
        });
        return qs;
    }

    public String getKeyword(GameModel game, ProgressModel progress) {
        String keywordText = null;
        if (game != null && game.getKeyword() != null) {
            StringBuilder tempKeyword = new StringBuilder();
            KeywordModel keyword = game.getKeyword();
            tempKeyword.setLength(keyword.getCells().length);
            for (int i = 0; i < keyword.getCells().length; i++) {
                CellModel cell = keyword.getCells()[i];
                // Cell numbers start at 1, so cell number 1 writes index 0.
                int pos = cell.getNumber() - 1;
                // Each letter is lower-cased and then upper-cased if the cell is opened, keeping
                // the same case convention as the grid; only its first character is used.
                String answer = GamesUtils.getSharedInstance().getAnswerForPosition(progress, cell.getX(), cell.getY()).toLowerCase();
                boolean fixed = GamesUtils.getSharedInstance().isOpenedForPosition(progress, cell.getX(), cell.getY());
                if (fixed)
                    answer = answer.toUpperCase();
                tempKeyword.setCharAt(pos, answer.charAt(0));
            }
            keywordText = tempKeyword.toString();
        }
        return keywordText;
    }

    public boolean gameIdIsInList(String id, List<GameModel> list) {
        for (GameModel gameModel : list) {
            // Calls equals on each game's id, so a null id argument just never matches.
            if (gameModel.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * UNKNOWN means not yet checked, COMPLETE means the grid matched the solution, and CLEAR means
     * it was checked and did not match.
     */
    public enum QuestionState {
        UNKNOWN,
        COMPLETE,
        CLEAR
    }
}
