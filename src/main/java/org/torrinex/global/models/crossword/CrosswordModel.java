/*
 * Models a crossword whose values come either from fields that Gson fills or, before parsing,
 * straight from the raw JSON in jsonObject; the parsed flag picks the source. parse() builds a new
 * instance from that JSON with Gson, copies the id, flags it parsed and calls manipulate() on it.
 * getQuestions lazily wraps each "entries" element in a QuestionCrossModel that keeps its own
 * JSON. getMask then uses those questions and getWidth/getHeight to lay every solution letter into
 * a cached grid. Width and height come from the dimensions field when set, otherwise from "cols"
 * and "rows" in the JSON.
 */
package org.torrinex.global.models.crossword;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.torrinex.global.models.GameModel;
import org.torrinex.global.models.KeywordModel;
import org.torrinex.global.models.QuestionModel;

public class CrosswordModel extends GameModel {
    private String id;
    private String solutionAvailable;
    private String pdf;
    private String name;
    private DimensionsModel dimensions;
    private String number;
    private String dateSolutionAvailable;
    private String date;
    private String crosswordType;
    /**
     * Gson fills this in parse(), or getQuestions builds it lazily; once it is non-null,
     * getQuestions returns it as is and never rereads the JSON.
     */
    private QuestionCrossModel [] entries;
    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getLevel() {
        // A JSON failure or a missing type leaves the tag empty, which maps to level 3. "quick"
        // gives 1, "speedy", "cryptic" and "everyman" give 2, and any other type gives 3.
        String tag;
        try {
            tag = (parsed ? getCrosswordType() : jsonObject.getString("crosswordType"));
        } catch (JSONException e) {
            tag = "";
            e.printStackTrace();
        }
        if (tag == null) tag = "";
        return (tag.equals("quick") ? 1 : (tag.equals("speedy") || tag.equals("cryptic") || tag.equals("everyman") ? 2 : 3));
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getSolutionAvailable() {
        return solutionAvailable;
    }

    public void setSolutionAvailable(String solutionAvailable) {
        this.solutionAvailable = solutionAvailable;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DimensionsModel getDimensionsModel() {
        return dimensions;
    }

    public void setDimensionsModel(DimensionsModel dimensionsModel) {
        this.dimensions = dimensionsModel;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDateSolutionAvailable() {
        return dateSolutionAvailable;
    }

    public void setDateSolutionAvailable(String dateSolutionAvailable) {
        this.dateSolutionAvailable = dateSolutionAvailable;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCrosswordType() {
        return crosswordType;
    }

    public void setCrosswordType(String crosswordType) {
        this.crosswordType = crosswordType;
    }

    @Override
    public int getWidth() {
        // A missing "dimensions" object or "cols" key prints the exception and gives a width of 0
        // instead of throwing; getHeight does the same with "rows".
        int width = 0;
        if (dimensions == null){
            try {
                width = jsonObject.getJSONObject("dimensions").getInt("cols");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            width = dimensions.getCols();
        }
        return width;
    }

    @Override
    public int getHeight() {
        int height = 0;
        if (dimensions == null){
            try {
                height = jsonObject.getJSONObject("dimensions").getInt("rows");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            height = dimensions.getRows();
        }
        return height;
    }

    @Override
    public KeywordModel getKeyword() {
        return null;
    }

    @Override
    public int getGameType() {
        return CROSS_GAME_TYPE;
    }

    @Override
    public QuestionModel [] getQuestions() {
        // Built only on the first call that finds entries null. A missing "entries" key leaves it
        // null, so the next call tries again. A bad element partway through leaves the array at
        // full length, with null in that slot and every slot after it.
        if (entries == null) {
            JSONArray quest = null;
            try {
                quest = jsonObject.getJSONArray("entries");
                entries = new QuestionCrossModel[quest.length()];
                for (int i = 0; i < entries.length; i++) {
                    QuestionCrossModel question = new QuestionCrossModel();
                    question.setJsonObject(quest.getJSONObject(i));
                    entries[i] = question;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return entries;
    }

    public GameModel parse(){
        // Gson fills a fresh instance from the JSON text. The id is copied from this instance
        // rather than read from the JSON. The copy is then flagged parsed so its getters use
        // fields, and manipulate() runs on the copy last.
        CrosswordModel model = new Gson().fromJson(jsonObject.toString(), CrosswordModel.class);
        model.setId(getId());
        model.setParsed(true);
        model.manipulate();
        return model;
    }

    @Override
    public String[][] getMask() {
        // Computed once and cached. The grid is indexed [x][y]: width columns, each holding height
        // cells. Entries without a solution are skipped, and where two words cross, the later
        // entry writes the shared cell. For example, an across entry at x=2, y=5 with solution
        // "cat" fills [2][5], [3][5] and [4][5].
        if (mask == null){
            mask = new String[getWidth()][];
            for (int i = 0; i < getWidth(); i++) mask[i] = new String[getHeight()];
            for (QuestionCrossModel question : (QuestionCrossModel[]) getQuestions()){
                String solution = question.getSolution();
                if (solution != null){
                    int x = question.getAnswerStartX();
                    int y = question.getAnswerStartY();
                    for (int j = 0; j < solution.length(); j++){
                        // A down entry moves along y one cell per letter, and an across entry
                        // moves along x.
                        int mx = (question.isVerticalOrientation() ? 0 : j);
                        int my = (question.isVerticalOrientation() ? j : 0);
                        mask[x + mx][y + my] = solution.substring(j, j + 1);
                    }
                }
            }
        }
        return mask;
    }
}
