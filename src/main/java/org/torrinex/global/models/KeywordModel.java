/*
 * Holds a keyword's cells, built on demand from the "cells" array of its JSON.
 */
package org.torrinex.global.models;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.torrinex.global.models.skanword.CellModel;

public class KeywordModel implements Serializable {

    private CellModel[] cells;
    protected JSONObject jsonObject;
    protected boolean parsed;

    /**
     * The cells are rebuilt from JSON on every call while parsed is false and JSON is present, and
     * each CellModel receives its own element. On a JSONException the trace is printed and the
     * array may be partly filled. Once parsed is true, or when there is no JSON, the array set by
     * setCells is returned.
     */
    public CellModel[] getCells() {
        if (!isParsed() && jsonObject != null) {
            try {
                JSONArray arr = jsonObject.getJSONArray("cells");
                cells = new CellModel[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    cells[i] = new CellModel();
                    cells[i].setJsonObject(arr.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cells;
    }

    public void setCells(CellModel[] cells) {
        this.cells = cells;
    }

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jObject) {
        jsonObject = jObject;
    }


}
