/*
 * Holds a list of GameBaseModel entries with an integer price; both are set in the constructor,
 * and the caller's list is kept without being copied.
 */
package org.torrinex.global.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.torrinex.global.models.network.GameBaseModel;

public class GamesRequestModel implements Serializable {

    ArrayList<GameBaseModel> games;
    int price;

    public GamesRequestModel(ArrayList<GameBaseModel> games, int price) {
        this.games = games;
        this.price = price;
    }

    public ArrayList<GameBaseModel> getGames() {
        return games;
    }

    public int getPrice() {
        return price;
    }
}
