/*
 * Holds the grid of cells for one game, tracks the current selection (a highlighted cell and a
 * highlighted question), and paints the grid into a cached bitmap. The constructor fills a
 * width-by-height cell array from the GameModel and marks keyword cells, question boxes, arrows
 * and the questions that run through each cell. It then loads saved answers through the GamesUtils
 * shared instance. Selection changes through setHighlightLetter or setHighlightQuestion, and both
 * end in updateHighLightPosition. inputLetter writes or clears the letter at the highlight, saves
 * progress and moves focus along the highlighted question, and drawSkanword reads that selection
 * to pick which cells to repaint.
 */
package org.torrinex.global.games.field;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.NonNull;

import java.io.Serializable;

import org.torrinex.global.managers.GamesUtils;
import org.torrinex.global.models.GameModel;
import org.torrinex.global.models.QuestionModel;
import org.torrinex.global.models.skanword.CellModel;
import org.torrinex.global.utils.Utils;

public class GameField {

    public interface FieldDrawCallback {
	public void onFieldDrawn(Bitmap bitmap);
    }

    /**
     * Read only when inputLetter clears a letter: while false, focus first steps back one cell.
     * inputLetter resets it to false on every call.
     */
    public boolean userClick;

   
    /**
     * A grid coordinate: across is the first (x) index into the cell array and down is the second
     * (y). hashCode XORs them, so (1,2) and (2,1) both hash to 3, but equals still tells them
     * apart.
     */
    public static class Position implements Serializable {
	int across;
	int down;

	protected Position() {
	}

	public Position(int across, int down) {
	    this.down = down;
	    this.across = across;
	}

	public Position(Position position) {
	    across = position.across;
	    down = position.down;
	}

	public int getAcross() {
	    return across;
	}

	public int getDown() {
	    return down;
	}

	@Override
	public boolean equals(Object o) {
	    if (o == null || o.getClass() != this.getClass())
		return false;
	    Position p = (Position) o;
	    return p.down == down && p.across == across;
	}

	@Override
	public int hashCode() {
	    return across ^ down;
	}

	@Override
	public String toString() {
	    return "[" + across + " x " + down + "]";
	}
    }

    /**
     * Indexed [x][y], so the first dimension is the model width.
     */
    private final GameFieldCell[][] mCells;
    private final GameModel mGameModel;
    /**
     * Null until something is selected. It may also hold negative coordinates, which mean that no
     * grid cell is selected.
     */
    private Position mHighlightPosition;
    private QuestionModel mHighlightQuestion;

    /**
     * Counts consecutive skips made by the recursive moveFocus and caps them at 20.
     */
    int skipCount = 0;

    public GameField(GameModel gameModel, Context context) {
	mCells = new GameFieldCell[gameModel.getWidth()][gameModel.getHeight()];
	mGameModel = gameModel;
	for (int i = 0; i < gameModel.getWidth(); i++) {
	    for (int j = 0; j < gameModel.getHeight(); j++) {
		mCells[i][j] = new GameFieldCell(i, j, Utils.getFilesDir(context).getAbsolutePath());
	    }
	}

	if (mGameModel.getKeyword() != null) {
	    for (CellModel cellModel : mGameModel.getKeyword().getCells()) {
		GameFieldCell box = mCells[cellModel.getX()][cellModel.getY()];
		box.setKeywordLetterNumber(cellModel.getNumber());
	    }
	}

	for (QuestionModel questionModel : mGameModel.getQuestions()) {
	    // A question box is placed only when both coordinates are non-negative.
	    if (questionModel.getX() >= 0 && questionModel.getY() >= 0) {
		mCells[questionModel.getX()][questionModel.getY()].addQuestionBox(questionModel, true);
	    }

	    // A non-text question covers a getWidth-by-getHeight block starting at its position. Parts
	    // of the block beyond the grid's far edges are dropped.
	    if (!questionModel.isTextQuestion()) {
		for (int i = 0; i < questionModel.getWidth(); i++) {
		    for (int j = 0; j < questionModel.getHeight(); j++) {
			int tempX = questionModel.getX() + i;
			int tempY = questionModel.getY() + j;
			if (mCells.length > tempX && mCells[tempX].length > tempY) {
			    mCells[tempX][tempY].addQuestionBox(questionModel, false);
			}
		    }
		}
	    }

	    int tempX = questionModel.getAnswerStartX();
	    int tempY = questionModel.getAnswerStartY();

	    // An arrow is added only when the answer start lies inside the grid and the arrow data is
	    // above -1.
	    if (mCells.length > tempX && mCells[tempX].length > tempY) {
		if (questionModel.getArrowData() > -1) {
		    mCells[tempX][tempY].addArrow(ArrowType.create(questionModel.getArrowData()));
		}
	    }

	    // Answer cells are indexed with no bounds check, so every answer must lie fully inside the
	    // grid.
	    for (int i = 0; i < questionModel.getLength(); i++) {
		if (questionModel.isVerticalOrientation()) {
		    tempX = questionModel.getAnswerStartX();
		    tempY = questionModel.getAnswerStartY() + i;
		} else {
		    tempX = questionModel.getAnswerStartX() + i;
		    tempY = questionModel.getAnswerStartY();
		}
		mCells[tempX][tempY].addQuestionRelation(questionModel);
	    }
	}

	// Runs after all relations are set, because the answers are read per answer cell of each
	// question.
	setAnswers();
	mHighlightPosition = null;
    }

    /**
     * For each question, every answer cell is given its stored answer. The flag passed along is
     * true when that cell was hinted or its whole question is already complete. A cell shared by
     * two questions is set once for each question.
     */
    private void setAnswers() {
	for (QuestionModel questionModel : mGameModel.getQuestions()) {
	    boolean isComplete = GamesUtils.getSharedInstance().isQuestionComplete(mGameModel, questionModel);
	    for (int j = 0; j < questionModel.getLength(); j++) {
		int tempX, tempY;
		if (questionModel.isVerticalOrientation()) {
		    tempX = questionModel.getAnswerStartX();
		    tempY = questionModel.getAnswerStartY() + j;
		} else {
		    tempX = questionModel.getAnswerStartX() + j;
		    tempY = questionModel.getAnswerStartY();
		}
		GameFieldCell box = mCells[tempX][tempY];
		String answer = GamesUtils.getSharedInstance().getAnswerForPosition(mGameModel, tempX, tempY);
		boolean hint = GamesUtils.getSharedInstance().getHintForPosition(mGameModel, tempX, tempY);
		box.setAnswer(answer, hint || isComplete);
	    }
	}
    }

    private Bitmap mCacheBitmap;
    private Bitmap mCacheEmptyBitmap;

    private float bitmapScale;

    void drawSkanword(float scale, boolean forse, @NonNull FieldDrawCallback callback) {

	// Each cell is 30 units times scale: at scale 2 a 10x12 grid gives a 600x720 bitmap.
	float cellSize = GameFieldCell.BOX_SIZE * scale;
	// A full redraw happens when the scale changed, when no bitmap exists yet, or when forse is
	// true. Otherwise the old bitmap is painted over.
	boolean refresh = scale != bitmapScale || null == mCacheEmptyBitmap || forse;

	if (refresh) {
	    // The previous bitmap is recycled before it is replaced.
	    if (null != mCacheEmptyBitmap) {
		mCacheEmptyBitmap.recycle();
		mCacheEmptyBitmap = null;
	    }

	    mCacheEmptyBitmap = Bitmap.createBitmap((int) (getWidth() * cellSize), (int) (getHeight() * cellSize), Bitmap.Config.RGB_565);

	    mCacheEmptyBitmap.eraseColor(0xFF707070);
	}
	bitmapScale = scale;

	Canvas canvas = new Canvas(mCacheEmptyBitmap);

	// Only redraw cells whose highlight state changed, unless a full refresh is needed
	for (int i = 0; i < getWidth(); i++) {
	    for (int j = 0; j < getHeight(); j++) {
		GameFieldCell cell = mCells[i][j];
		boolean letter = null != mHighlightPosition && i == mHighlightPosition.across && j == mHighlightPosition.down;
		boolean word = isActiveWord(i, j);
		// isSelected and isActiveWord still hold the state from the last draw here. So a cell is
		// repainted when it gains or loses the selection, joins or leaves the word, or is part of
		// the word both times.
		if (refresh || cell.isSelected() != letter || cell.isActiveWord() != word || cell.isActiveWord()) {
		    float x = i * cellSize;
		    float y = j * cellSize;

		    cell.setHighlightLetter(letter);
		    cell.setHighlightWord(word);

		    cell.draw(canvas, x, y, scale);

		}
	    }
	}

	// Both fields point to the same bitmap, and that bitmap is recycled at the next full redraw.
	// The callback must not use it after that.
	mCacheBitmap = mCacheEmptyBitmap;

	callback.onFieldDrawn(mCacheBitmap);
    }

    /**
     * A null position is ignored, and negative coordinates clear the highlighted question. The
     * question is chosen again when no position is held yet or the position is inside the grid.
     */
    public void setHighlightLetter(Position position) {
	if (null != position) {
	    if (position.across >= 0 && position.down >= 0) {
		if (null == mHighlightPosition || position.across < mCells.length && position.down < mCells[position.across].length) {
		    mHighlightQuestion = selectHighlightQuestion(position);
		}
	    } else {
		mHighlightQuestion = null;
	    }

	    updateHighLightPosition(position);
	}
    }

    /**
     * question must not be null. The highlight goes to the answer start, and
     * updateHighLightPosition may move it to the first empty letter cell.
     */
    public void setHighlightQuestion(QuestionModel question) {
	mHighlightQuestion = question;
	Position position = new Position(question.getAnswerStartX(), question.getAnswerStartY());
	updateHighLightPosition(position);
    }

    /**
     * Selecting the current position again changes nothing. A non-letter cell sends the highlight
     * to the highlighted question's first empty letter, which is null for a question with no
     * length. A position with negative coordinates is stored as given.
     */
    private void updateHighLightPosition(Position position) {
	if (position.across >= 0 && position.down >= 0) {

	    if (!position.equals(mHighlightPosition)) {
		GameFieldCell cell = mCells[position.across][position.down];
		mHighlightPosition = position;
		if (cell.getCellType() == GameFieldCell.CellType.LETTER) {
		    mHighlightPosition = position;
		} else if (mHighlightQuestion != null) {
		    mHighlightPosition = getStartInputAnswer(mHighlightQuestion);
		}
	    }
	} else {
	    mHighlightPosition = position;
	}
    }

    /**
     * No questions gives null, and one question gives that question. With several, only the first
     * two are considered. Tapping the highlighted cell again toggles between them. A tap inside
     * the active word keeps the current question. Otherwise the question whose answer starts at
     * this cell wins, or else the first one. Example: a cell crossed by an across and a down
     * answer, where the down answer starts there: the first tap picks down, and a second tap
     * switches to across.
     */
    private QuestionModel selectHighlightQuestion(Position position) {
	QuestionModel currentQuestion = null;
	GameFieldCell cell = mCells[position.across][position.down];
	if (cell.getQuestions().size() == 1) {
	    currentQuestion = cell.getQuestions().get(0);
	} else if (cell.getQuestions().size() > 1) {
	    if (mHighlightQuestion != null && mHighlightPosition != null && mHighlightPosition.equals(position)) {
		if (cell.getQuestions().get(0).equals(mHighlightQuestion)) {
		    currentQuestion = cell.getQuestions().get(1);
		} else {
		    currentQuestion = cell.getQuestions().get(0);
		}
	    } else if (mHighlightPosition != null && isActiveWord(position.across, position.down)) {
		currentQuestion = mHighlightQuestion;
	    } else if (cell.getQuestions().get(0).getAnswerStartX() == position.across && cell.getQuestions().get(0).getAnswerStartY() == position.down) {
		currentQuestion = cell.getQuestions().get(0);
	    } else if (cell.getQuestions().get(1).getAnswerStartX() == position.across && cell.getQuestions().get(1).getAnswerStartY() == position.down) {
		currentQuestion = cell.getQuestions().get(1);
	    } else {
		currentQuestion = cell.getQuestions().get(0);
	    }
	}
	return currentQuestion;
    }

    /**
     * True when (i,j) lies in the highlighted answer's span: a vertical answer starting at (3,2)
     * with length 4 covers (3,2) through (3,5). Always false when no question is highlighted.
     */
    private boolean isActiveWord(int i, int j) {
	boolean isActive = false;
	if (mHighlightQuestion != null && i < mCells.length && j < mCells[i].length) {
	    if (mHighlightQuestion.isVerticalOrientation()) {
		isActive = (i == mHighlightQuestion.getAnswerStartX() && j >= mHighlightQuestion.getAnswerStartY() && j < mHighlightQuestion.getAnswerStartY() + mHighlightQuestion.getLength());
	    } else {
		isActive = (j == mHighlightQuestion.getAnswerStartY() && i >= mHighlightQuestion.getAnswerStartX() && i < mHighlightQuestion.getAnswerStartX() + mHighlightQuestion.getLength());
	    }
	}
	return isActive;
    }

    /**
     * Scans the answer for the first letter cell whose answer is a single space, the value
     * inputLetter writes when clearing. Example: an across answer starts at (2,5) with (2,5)
     * filled and (3,5) blank, so the result is (3,5). A full answer falls back to its start, and a
     * null or empty question gives null.
     */
    private Position getStartInputAnswer(QuestionModel question) {
	Position p = null;
	if (question != null && question.getLength() > 0) {
	    GameFieldCell resultCell = null;
	    int startAnswer;
	    if (question.isVerticalOrientation()) {
		startAnswer = question.getAnswerStartY();
	    } else {
		startAnswer = question.getAnswerStartX();
	    }

	    int stopAnswer = startAnswer + question.getLength();

	    for (int i = startAnswer; i < stopAnswer; i++) {
		GameFieldCell cell;
		if (question.isVerticalOrientation()) {
		    cell = mCells[question.getAnswerStartX()][i];
		} else {
		    cell = mCells[i][question.getAnswerStartY()];
		}

		if (cell.getCellType() == GameFieldCell.CellType.LETTER && cell.getAnswer().equals(" ")) {
		    resultCell = cell;
		    break;
		}
	    }

	    if (resultCell == null) {
		resultCell = mCells[question.getAnswerStartX()][question.getAnswerStartY()];
	    }

	    p = new Position(resultCell.getX(), resultCell.getY());
	}
	return p;
    }

    public Position getHighlightPosition() {
	return mHighlightPosition;
    }

    public QuestionModel getHighlightQuestion() {
	return mHighlightQuestion;
    }

    /**
     * mHighlightPosition must not be null. Returns true only when the highlighted cell is in the
     * grid and at least two questions pass through it.
     */
    public boolean canChangeQuestion() {
	boolean result = true;
	if (mHighlightPosition.across >= 0 && mHighlightPosition.down >= 0) {
	    GameFieldCell cell = mCells[mHighlightPosition.across][mHighlightPosition.down];
	    if (cell.getQuestions().size() <= 1) {
		result = false;
	    }
	} else {
	    result = false;
	}

	return result;
    }

    int getWidth() {
	return mGameModel.getWidth();
    }

    int getHeight() {
	return mGameModel.getHeight();
    }

    /**
     * Returns how many questions this letter completed, or 0 if it completed none. A null letter
     * clears a cell instead of writing one. A letter sent to an already complete cell writes
     * nothing, but focus still moves on.
     */
    public int inputLetter(String letter, boolean fromHint) {
	int result = 0;
	if (mHighlightQuestion != null && mHighlightPosition != null) {

	    GameFieldCell highlightCell = getHighlightedCell();
	    if (highlightCell != null) {

		if (!highlightCell.isComplete() && letter != null) {

		    // Answers replaces model
		    for (GameModel.ReplaceModel replace : mGameModel.getReplaces()) {
			// Replace rules apply only at their own cell. A letter matching the source, ignoring
			// case, is swapped for the target in upper case.
			if (highlightCell.getX() == replace.getCellX() && highlightCell.getY() == replace.getCellY()) {
			    if (letter.toLowerCase().equals(replace.getLetterSource().toLowerCase())) {
				letter = replace.getLetterTarget().toUpperCase();
			    }
			}
		    }

		    highlightCell.setAnswer(letter, fromHint);
		    GamesUtils.getSharedInstance().setAnswerInPosition(mGameModel, letter, mHighlightPosition, fromHint);
		    result = checkIsCompleteQuestion(highlightCell);
		    GamesUtils.getSharedInstance().saveProgressForModel(mGameModel);
		} else if (letter == null) {
		    if (!userClick) {
			// moveFocus updates mHighlightPosition, so the clear below hits the cell moved to
			// rather than the one first highlighted.
			highlightCell = moveFocus(mHighlightPosition.across, mHighlightPosition.down, false);
		    }
		    if (!highlightCell.isComplete()) {
			highlightCell.setAnswer(" ", false);
			GamesUtils.getSharedInstance().setAnswerInPosition(mGameModel, " ", mHighlightPosition, fromHint);
			GamesUtils.getSharedInstance().saveProgressForModel(mGameModel);
		    }
		}

		if (letter != null) {
		    // Focus stays put only when this letter completed a question and the highlighted
		    // question is complete too.
		    if (result < 1 || !GamesUtils.getSharedInstance().isQuestionComplete(mGameModel, mHighlightQuestion)) {
			moveFocus(mHighlightPosition.across, mHighlightPosition.down, true);
		    }

		}
	    }
	}
	userClick = false;
	return result;
    }

    /**
     * Moves one cell along the highlighted answer and wraps at either end. For an across answer
     * covering x 2 to 5, moving forward from 5 gives 2 and moving back from 2 gives 5. Complete
     * cells are skipped by recursion while the question is unfinished.
     */
    private GameFieldCell moveFocus(int currentX, int currentY, boolean plus) {
	int newX = currentX;
	int newY = currentY;
	if (mHighlightQuestion.isVerticalOrientation()) {
	    if (plus) {
		if (mHighlightQuestion.getAnswerStartY() + mHighlightQuestion.getLength() > currentY + 1) {
		    newY = currentY + 1;
		} else {
		    newY = mHighlightQuestion.getAnswerStartY();
		}
	    } else {
		if (mHighlightQuestion.getAnswerStartY() < currentY) {
		    newY = currentY - 1;
		} else {
		    newY = mHighlightQuestion.getAnswerStartY() + mHighlightQuestion.getLength() - 1;
		}
	    }
	} else {
	    if (plus) {
		if (mHighlightQuestion.getAnswerStartX() + mHighlightQuestion.getLength() > currentX + 1) {
		    newX = currentX + 1;
		} else {
		    newX = mHighlightQuestion.getAnswerStartX();
		}
	    } else {
		if (mHighlightQuestion.getAnswerStartX() < currentX) {
		    newX = currentX - 1;
		} else {
		    newX = mHighlightQuestion.getAnswerStartX() + mHighlightQuestion.getLength() - 1;
		}
	    }
	}
	GameFieldCell newCell = mCells[newX][newY];

	if (mGameModel != null && mHighlightQuestion != null) {
	    // Skip already guessed cells, giving up after 20 steps
	    if (newCell.isComplete() && skipGuessedLetters() && !GamesUtils.getSharedInstance().isQuestionComplete(mGameModel, mHighlightQuestion)) {
		skipCount++;
		// After 20 skips the count resets and the complete cell is returned without moving
		// mHighlightPosition.
		if (skipCount >= 20) {
		    skipCount = 0;
		} else {
		    newCell = moveFocus(newX, newY, plus);
		}
	    } else {
		mHighlightPosition = new Position(newX, newY);
		skipCount = 0;
	    }
	}
	return newCell;
    }

    private boolean skipGuessedLetters() {
	return true;
    }

    /**
     * Assumes the highlight coordinates lie inside the grid.
     */
    public GameFieldCell getHighlightedCell() {
	return getHighlightPosition() == null ? null : mCells[mHighlightPosition.across][mHighlightPosition.down];
    }

    /**
     * Resets the state of each question through the cell to UNKNOWN. Then every cell of each
     * complete question is marked guessed. A letter that finishes both its across and its down
     * answer returns 2.
     */
    private int checkIsCompleteQuestion(GameFieldCell cell) {
	int completeCount = 0;
	for (QuestionModel currentQuestionModel : cell.getQuestions()) {

	    currentQuestionModel.setState(GamesUtils.QuestionState.UNKNOWN);

	    if (GamesUtils.getSharedInstance().isQuestionComplete(mGameModel, currentQuestionModel)) {
		completeCount++;
		for (int j = 0; j < currentQuestionModel.getLength(); j++) {
		    int x = currentQuestionModel.getAnswerStartX() + (currentQuestionModel.isVerticalOrientation() ? 0 : j);
		    int y = currentQuestionModel.getAnswerStartY() + (currentQuestionModel.isVerticalOrientation() ? j : 0);
		    mCells[x][y].setGuessed(true);
		}
	    }
	}
	return completeCount;
    }
}
