/*
 * Grid cell whose number and coordinates come either from a raw JSON object or from stored fields.
 * While parsed is false and a JSON object is set, each getter reads its key from the JSON. Once
 * setParsed(true) is called, or when there is no JSON, the setter-filled fields are returned.
 */
package org.torrinex.global.models.skanword;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CellModel implements Serializable {
    private int number;
    private int x;
    private int y;
    protected JSONObject jsonObject;
    protected boolean parsed;

    public int getNumber() {
        // A missing or non-integer key makes getInt throw JSONException; the trace is printed and
        // the stored field, 0 unless set, is returned instead. For unparsed JSON {"x":3}, getX
        // gives 3 and getY gives the field value.
        if(!isParsed() && jsonObject != null){
            try {
                return jsonObject.getInt("number");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getY() {
        if(!isParsed() && jsonObject != null){
            try {
                return jsonObject.getInt("y");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getX() {
        if(!isParsed() && jsonObject != null){
            try {
                return jsonObject.getInt("x");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return x;
    }

    public void setX(int x) {
        this.x = x;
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

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
