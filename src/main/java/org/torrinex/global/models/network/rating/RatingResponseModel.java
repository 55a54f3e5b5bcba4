/*
 * Wraps the server's rating reply, a type code plus a list of RatingListModel boards, on top of
 * BaseResponseModel. The makeDummy methods append sample boards built by RatingListModel, one for
 * makeDummySimple and two for makeDummyDouble.
 */
package org.torrinex.global.models.network.rating;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.torrinex.global.models.network.BaseResponseModel;

public class RatingResponseModel extends BaseResponseModel{

    @SerializedName("type_code")
    int typeCode;
    @SerializedName("ratings_list")
    ArrayList<RatingListModel> ratingList = new ArrayList<>();

    public int getTypeCode() {
        return typeCode;
    }

    /**
     * Returns this so the call can be chained with a makeDummy method.
     */
    public RatingResponseModel setTypeCode(int typeCode) {
        this.typeCode = typeCode;
        return this;
    }

    public ArrayList<RatingListModel> getRatingList() {
        return ratingList;
    }

    public void setRatingList(ArrayList<RatingListModel> ratingList) {
        this.ratingList = ratingList;
    }

    public RatingResponseModel makeDummySimple(){
        ratingList.add(new RatingListModel().makeDummySimple());
        return this;
    }

    /**
     * The simple board comes first and the hard board second.
     */
    public RatingResponseModel makeDummyDouble(){
        ratingList.add(new RatingListModel().makeDummySimple());
        ratingList.add(new RatingListModel().makeDummyHard());
        return this;
    }

}
