/*
 * Holds one named leaderboard as Gson maps it from JSON: the current rows, the caller's own row,
 * and the previous period's top rows with their heading. The makeDummy methods fill the instance
 * in place with fixed rows and return it, so RatingResponseModel can build sample data in one
 * expression. makeDummySimple puts a caller row inside the rating list. makeDummyHard leaves that
 * row out of the list, sets userRating separately and creates prevTopRating.
 */
package org.torrinex.global.models.network.rating;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RatingListModel implements Serializable {
    String name;
    @SerializedName("prev_top_rating")
    ArrayList<RatingUserModel> prevTopRating;
    @SerializedName("user_rating")
    RatingUserModel userRating;
    /**
     * The default survives when the key is missing, because Gson builds this class through its
     * no-argument constructor and only overwrites keys it finds.
     */
    @SerializedName("prev_winners_text")
    String prevWinnersText = "Победители прошлой недели";
    /**
     * Starts empty so that addDummyRating can append without a null check; setRating replaces the
     * whole list.
     */
    @SerializedName("rating")
    ArrayList<RatingUserModel> rating = new ArrayList<>();


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<RatingUserModel> getPrevTopRating() {
        return prevTopRating;
    }

    public void setPrevTopRating(ArrayList<RatingUserModel> prevTopRating) {
        this.prevTopRating = prevTopRating;
    }

    public RatingUserModel getUserRating() {
        return userRating;
    }

    public void setUserRating(RatingUserModel userRating) {
        this.userRating = userRating;
    }

    public ArrayList<RatingUserModel> getRating() {
        return rating;
    }

    public void setRating(ArrayList<RatingUserModel> rating) {
        this.rating = rating;
    }

    public String getPrevWinnersText() {
        return prevWinnersText;
    }

    /**
     * Appends to whatever rating already holds rather than replacing it, giving 11 rows on a fresh
     * instance.
     */
    public RatingListModel makeDummySimple(){
        this.setName("Общий");
        addDummyRating(true);
        return this;
    }

    /**
     * Leaves 10 rows in rating, with the caller given separately through userRating and three
     * earlier winners.
     */
    public RatingListModel makeDummyHard(){
        this.setName("Недельный");
        this.userRating = new RatingUserModel("ТЫ", 60, 20, "https://avatars.example/user1.jpg");
        addDummyRating(false);
        addLastRating();
        return this;
    }

    private void addLastRating() {
        // A fresh list is assigned each time, so prevTopRating always ends with exactly three
        // rows.
        prevTopRating = new ArrayList<>();
        prevTopRating.add(new RatingUserModel("Пётр Сидоров", 150, 1, "https://avatars.example/user1.jpg"));
        prevTopRating.add(new RatingUserModel("Игорь Волков", 140, 2, "https://avatars.example/user2.jpg"));
        prevTopRating.add(new RatingUserModel("Денис Зайцев", 130, 3, null));
    }

    /**
     * When withUserRow is true, the "ТЫ" row with position 46 is put fifth in the list, so list order
     * does not follow the position field.
     */
    private void addDummyRating(boolean withUserRow) {
        rating.add(new RatingUserModel("Ivan Testov", 20, 1, null));
        rating.add(new RatingUserModel("Олечка Пример", 30, 2, "https://avatars.example/user3.jpg"));
        rating.add(new RatingUserModel("Нина Образцова", 40, 3, "https://avatars.example/user4.jpg"));
        rating.add(new RatingUserModel("Katya Sample", 50, 4, null));
        if(withUserRow){
            rating.add(new RatingUserModel("ТЫ", 111, 46, "https://avatars.example/user1.jpg").setId("5a8ae16bc0cd73001f8fa5ea"));
        }
        rating.add(new RatingUserModel("Мария Тестова", 60, 5, "https://avatars.example/user5.jpg"));
        rating.add(new RatingUserModel("Олег Макетов", 70, 6, "https://avatars.example/user6.jpg"));
        rating.add(new RatingUserModel("Яяя Еще Яя", 80, 7, "https://profiles.example/user7/"));
        rating.add(new RatingUserModel("Степан Пробный", 90, 8, null));
        rating.add(new RatingUserModel("фёдор примеров", 120, 9, "https://avatars.example/user8.jpg"));
        rating.add(new RatingUserModel("Lena Demo", 120, 10, "https://avatars.example/user9.jpg"));
    }
}
