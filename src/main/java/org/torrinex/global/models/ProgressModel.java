/*
 * Tracks a player's progress on one game as per-cell answer letters and hint flags, and turns them
 * into the strings and MD5 hashes used for syncing. Answers serialize as one character per cell
 * with a space for blanks; hints serialize as '.' for a used hint and '-' otherwise. isFinished
 * compares the lowercased answers with the original mask and then stays true. getProgressSyncModel
 * packages the id, the current hash and, when there is input, the progress strings. setPreviewData
 * copies display fields from a GameModel and asks GamesUtils for the keyword and the solved count.
 */
package org.torrinex.global.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torrinex.global.managers.GamesUtils;
import org.torrinex.global.utils.Utils;

public class ProgressModel implements Serializable {

    private int gameId; // real game id multiplied by 3
    /**
     * Compared with the lowercased answer string by equals, so it only matches when it is
     * lowercase and the same length.
     */
    private String originalMask;
    /**
     * When null, getSyncHash falls back to the hash of empty progress.
     */
    private String syncHash;

    private String[] answers;
    private boolean[] hints;

    private String keyword;
    private boolean finished = false;
    private int solvedQuestionsCount = 0;
    private List<String> imagesUrls = new ArrayList<>();
    private int height = 0;
    private int width = 0;
    private int level = 1;
    private int type = 0;
    private int questionsCount = 0;
    private long downloadTime;

    /**
     * The id string must parse as an integer and is stored as given, without the multiplication
     * applied in the GameModel constructor.
     */
    public ProgressModel(String gameId, String answers, String hints, String originalMask, String syncHash) {

        this.gameId = Integer.parseInt(gameId);
        this.originalMask = originalMask;
        this.syncHash = syncHash;
        setAnswers(answers);
        setHints(hints);
        calculateHash();
    }

    /**
     * The arrays are kept by reference, so later changes by the caller show through.
     */
    public ProgressModel(String gameId, String[] arrAnswers, boolean[] arrHints, String originalMask, String syncHash) {

        this.gameId = Integer.parseInt(gameId);
        answers = arrAnswers;
        hints = arrHints;
        this.originalMask = originalMask;
        this.syncHash = syncHash;
        calculateHash();
    }

    /**
     * For example, id "7" is stored as 21, and a 5x4 game gets 20 null answers and 20 false hints;
     * originalMask and syncHash stay null.
     */
    public ProgressModel(GameModel game) {
        this.gameId = Integer.valueOf(game.getId()) * 3;
        answers = new String[game.getWidth() * game.getHeight()];
        hints = new boolean[game.getWidth() * game.getHeight()];
        calculateHash();
    }

    public ProgressModel setFinished(boolean finished) {
        this.finished = finished;
        return this;
    }

    private void calculateHash() {

    }

    public String getSyncHash() {
        if (syncHash == null) {
            return getEmptySyncHash();
        } else {
            return syncHash;
        }
    }

    public String getOriginalMask() {
        return originalMask;
    }
    public void setSyncHash(String hash) { syncHash = hash; }
    /**
     * A null letter is stored as a space. A hint array shorter than the answers grows to their
     * length first. An out-of-range index skips the answer but still sets the hint, which can
     * throw.
     */
    public void setAnswer(String letter, int i, boolean hint) {
        if (letter == null) { letter = " "; }
        if (i < answers.length) {
            answers[i] = letter;
        }
        if (hint && hints.length < answers.length) { hints = Arrays.copyOf(hints, answers.length); }
        if (hint) { hints[i] = true; }
    }

    /**
     * An index past the end, or a null cell, reads as a space.
     */
    public String getAnswerForNum(int i) {
        String res = i < answers.length ? answers[i] : " ";
        return res!=null?res:" ";
    }
    public boolean getHintForNum(int i) {
        return (i < hints.length) ? hints[i] : false;
    }

    /**
     * Any non-null cell counts, including a space stored by setAnswer. A set finished flag makes
     * this true even with no answers.
     */
    public boolean hasAnswer() {
        for (String answer : answers) {
            if (answer != null) {
                return true;
            }
        }
        return finished;
    }

    /**
     * With a stored 21, getGameId gives "21" and the two real-id getters give 7.
     */
    public String getGameId() { return "" + gameId; }
    public int getRealGameId() { return gameId / 3; }
    public String getRealGameIdString() { return String.valueOf(gameId / 3); }

    /**
     * Null cells become spaces, so ["a", null, "b"] gives "a b".
     */
    public String getAnswers() {
        StringBuilder builder = new StringBuilder();

        for (String ch : answers) {
            if (ch == null) ch = " ";
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * For example, [true, false] gives ".-".
     */
    public String getHints() {
        StringBuilder builder = new StringBuilder();

        for (Boolean h : hints) {
            if (h) {
                builder.append(".");
            } else {
                builder.append("-");
            }
        }
        return builder.toString();
    }

    /**
     * Needs both a mask and some answer. The result is written back into finished, so a true
     * result sticks.
     */
    public boolean isFinished() {
        if (finished) return true;
        if (originalMask != null && hasAnswer()) {
            String currentAnswers = getAnswers().toLowerCase();
            finished = currentAnswers.equals(originalMask);
            return finished;
        }
        return false;
    }

    /**
     * The id sent is the real id, not the stored multiple. With no answers only the id and hash
     * are filled in; a finished game also sends hints but no answers.
     */
    public ProgressSyncModel getProgressSyncModel() {
        ProgressSyncModel syncModel = new ProgressSyncModel("" + getRealGameId(), getCurrentSyncHash());
        if (hasAnswer()) {
            syncModel.setFinished(isFinished());
            syncModel.setHints(getHints());
            if (!isFinished()) {
                syncModel.setAnswers(getAnswers());
            }
        }

        return syncModel;
    }

    public void setOriginalMask(String mask) {
        originalMask = mask;
    }

    /**
     * A finished game hashes only its hints, matching the sync model, which then carries no
     * answers.
     */
    public String getCurrentSyncHash() {
        if (isFinished()) {
            return Utils.md5(getHints());
        } else {
            return Utils.md5(getAnswers() + getHints());
        }
    }

    /**
     * Builds one space and one '-' per answer cell, ignoring the hint array's length; three cells
     * hash "   ---". For a fresh model from a GameModel, this equals getCurrentSyncHash.
     */
    public String getEmptySyncHash() {
        StringBuilder builder = new StringBuilder();

        for (String answer : this.answers) {
            builder.append(' ');
        }

        String emptyAnswers = builder.toString();

        builder = new StringBuilder();

        for (String answer : this.answers) {
            builder.append('-');
        }

        String emptyHints = builder.toString();
        return Utils.md5(emptyAnswers + emptyHints);
    }

    /**
     * Null counts as empty. The array is reallocated only when it is too short, so flags past the
     * string's end survive. For example, ".-." sets true, false, true.
     */
    public void setHints(String hints) {
        if (hints == null) hints = "";
        if (this.hints == null || this.hints.length < hints.length()) this.hints = new boolean[hints.length()];

        for (int i=0; i<hints.length(); i++) {
            char ch = hints.charAt(i);
            this.hints[i] = (ch == '.');
        }
    }

    /**
     * Reallocates whenever the length differs and stores each character as a one-letter string;
     * null gives an empty array.
     */
    public void setAnswers(String answers) {
        if (answers == null) answers = "";
        if (this.answers == null || this.answers.length != answers.length()) this.answers = new String[answers.length()];

        for (int i=0; i<answers.length(); i++) {
            char ch = answers.charAt(i);
            this.answers[i] = String.valueOf(ch);
        }
    }

    public String getKeyword() {
        return keyword;
    }

    public int getSolvedQuestionsCount() {
        return solvedQuestionsCount;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getLevel() {
        return level;
    }

    public List<String> getImagesUrls() {
        return imagesUrls;
    }

    public int getGameType() {
        return type;
    }

    public int getQuestionsCount() {
        return questionsCount;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    /**
     * A null game is ignored. The keyword is computed before the answers are lowercased, and the
     * solved count after. The image list is the game's cached list itself.
     */
    public void setPreviewData(GameModel gameModel) {
        if (gameModel != null) {
            type = gameModel.getGameTypeCode();
            questionsCount = gameModel.getQuestions().length;
            level = gameModel.getLevel();
            width = gameModel.getWidth();
            height = gameModel.getHeight();
            imagesUrls = gameModel.getImagesUrls();
            downloadTime = gameModel.downloadTime;
            keyword = GamesUtils.getSharedInstance().getKeyword(gameModel, this);
            for (int i=0; i<answers.length; i++) {
                if (answers[i] != null) answers[i] = answers[i].toLowerCase();
            }
            solvedQuestionsCount = GamesUtils.getSharedInstance().getQuestionCompleteCount(this, gameModel);
        }
    }

    public ProgressModel setImagesUrls(List<String> imagesUrls) {
        this.imagesUrls = imagesUrls;
        return this;
    }

    public ProgressModel setHeight(int height) {
        this.height = height;
        return this;
    }

    public ProgressModel setWidth(int width) {
        this.width = width;
        return this;
    }

    public ProgressModel setLevel(int level) {
        this.level = level;
        return this;
    }

    public ProgressModel setType(int type) {
        this.type = type;
        return this;
    }

    public ProgressModel setQuestionsCount(int questionsCount) {
        this.questionsCount = questionsCount;
        return this;
    }

    public ProgressModel setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
        return this;
    }

    public ProgressModel setSolvedQuestionsCount(int solvedQuestionsCount) {
        this.solvedQuestionsCount = solvedQuestionsCount;
        return this;
    }

    public ProgressModel setKeyword(String keyword) {
        this.keyword = keyword;
        return this;
    }


    /**
     * Sync payload; answers and hints stay null unless set.
     */
    public static class ProgressSyncModel {
        private String id = null;
        private String answers = null;
        private String hints = null;
        private String hash = null;
        private boolean finished;

        public ProgressSyncModel(String id, String hash) {
            this.id = id;
            this.hash = hash;
        }

        public ProgressSyncModel setAnswers(String answers) {
            this.answers = answers;
            return this;
        }

        public ProgressSyncModel setHints(String hints) {
            this.hints = hints;
            return this;
        }

        public String getId() {
            return id;
        }

        /**
         * Turns the real id back into the stored form, for example "7" into "21".
         */
        public String getProgressId() {
            return "" + Integer.valueOf(getId()) * 3;
        }

        public String getHash() {
            return hash;
        }

        public String getAnswers() {
            return answers;
        }

        public String getHints() {
            return hints;
        }

        public ProgressSyncModel setFinished(boolean finished) {
            this.finished = finished;
            return this;
        }

        public boolean isFinished() {
            return finished;
        }

    }

}
