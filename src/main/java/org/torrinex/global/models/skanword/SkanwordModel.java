/*
 * Skanword puzzle that answers getters from a raw JSON object before parsing, while parse()
 * produces a Gson-built copy whose fields carry the data. Keyword, mask and questions are read
 * from the JSON once and cached. Level reads the JSON while unparsed, and width and height read it
 * while no settings object is set. getReplaces turns string-based Replace entries into
 * ReplaceModel objects with integer cells.
 */
package org.torrinex.global.models.skanword;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.torrinex.global.models.GameModel;
import org.torrinex.global.models.KeywordModel;
import org.torrinex.global.models.QuestionModel;

import java.util.ArrayList;
import java.util.List;

public class SkanwordModel extends GameModel{
    private int level;
    private String _id;
    private String hash;
    private int questions_count;
    private Replace[] replace;

    public Replace[] getReplace() {
        return replace;
    }

    public void setReplace(Replace[] replace) {
        this.replace = replace;
    }

    /**
     * Reads only the replace field, which Gson or setReplace fills, so an unparsed model never
     * given setReplace yields an empty list. A Replace with cellX "4" and cellY "7" becomes
     * ReplaceModel(4, 7, source, target).
     */
    @Override
    public List<ReplaceModel> getReplaces() {
        List<ReplaceModel> replaces = new ArrayList<>();
        if (replace != null) {
            for (Replace r : replace) {
                replaces.add(new ReplaceModel(Integer.parseInt(r.getCellX()), Integer.parseInt(r.getCellY()), r.getLetterSource(), r.getLetterTarget()));
            }
        }
        return replaces;
    }

    private SettingsModel settings;
    private QuestionSkanModel[] questions;
    private KeywordModel keyword;
    private String  id;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public int getLevel() {
        if(!isParsed() && jsonObject != null){
            try {
               return jsonObject.getInt("level");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getQuestions_count() {
        return questions_count;
    }

    public void setQuestions_count(int questions_count) {
        this.questions_count = questions_count;
    }

    public SettingsModel getSettingsModel() {
        return settings;
    }

    public void setSettingsModel(SettingsModel settingsModel) {
        this.settings = settingsModel;
    }

    /**
     * Ignores the parsed flag. If the keyword key holds no JSON object, the empty KeywordModel is
     * still cached and returned.
     */
    public KeywordModel getKeyword() {
        if(keyword == null && jsonObject != null && jsonObject.has
                ("keyword")){
            keyword = new KeywordModel();
            try {
                keyword.setJsonObject(jsonObject.getJSONObject("keyword"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return keyword;
    }

    public String[][] getMask(){
        // Each row keeps its JSON length, so [[a,b],[c]] gives rows of 2 and 1. A JSON error after
        // allocation leaves the partly filled mask cached, and later calls do not retry.
        if(mask == null && !isParsed() && jsonObject != null){

            try {
                JSONArray maskJson = jsonObject.getJSONArray("mask");
                mask = new String[maskJson.length()][0];
                for (int i = 0; i < maskJson.length(); i++) {
                    JSONArray array = maskJson.getJSONArray(i);
                    mask[i] = new String[array.length()];
                    for (int j = 0; j < array.length(); j++) {
                        mask[i][j] = array.getString(j);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mask;
    }

    public int getWidth() {
        // Starts at 1, so a missing settings.width still gives a size. With settings null,
        // jsonObject must be set, because the NullPointerException from a null one is not caught.
        int width = 1;
        if(settings == null){
            try {
                width= jsonObject.getJSONObject("settings").getInt("width");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            width = getSettingsModel().getWidth();
        }
        return width;
    }

    public int getHeight() {
        int height = 1;
        if(settings == null){
            try {
                height= jsonObject.getJSONObject("settings").getInt("height");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            height = getSettingsModel().getHeight();
        }
        return height;
    }

    @Override
    public GameModel parse() {
        Gson gson = new Gson();
        SkanwordModel skanword = gson.fromJson(jsonObject.toString(), SkanwordModel.class);
        skanword.setId(getId());
        skanword.manipulate();
        skanword.setParsed(true);
        return skanword;
    }

    @Override
    public int getGameType() {
        return SKAN_GAME_TYPE;
    }

    @Override
    public QuestionModel[] getQuestions() {
        // Wraps each JSON question in a QuestionSkanModel holding its own fragment. If the array
        // cannot be read, the field stays null and the next call retries. A failing entry leaves
        // null slots from that index on.
        if(questions == null){
            try {
                JSONArray quest = jsonObject.getJSONArray("questions");
                questions = new QuestionSkanModel[quest.length()];
                for (int i = 0; i < questions.length; i++) {
                    QuestionSkanModel question = new QuestionSkanModel();
                    question.setJsonObject(quest.getJSONObject(i));
                    questions[i] = question;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return questions;
    }
}
