/*
 * Requests the rating for a game type through NetworkManager and broadcasts the outcome on the
 * default EventBus as a RatingUpdateEvent. On success the event carries the response model. On
 * failure it carries null, so subscribers get one event either way and must check getModel() for
 * null.
 */
package org.torrinex.global.managers;

import android.content.Context;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.torrinex.global.managers.network.NetworkManager;
import org.torrinex.global.models.GameModel;
import org.torrinex.global.models.network.rating.RatingResponseModel;

public class RatingsManager {
    private static RatingsManager staticInstance = null;

    public static RatingsManager getSharedInstance() {
        if (staticInstance == null) {
            staticInstance = new RatingsManager();
        }
        return staticInstance;
    }

    private RatingsManager() {
    }

    public void getRatingForType(Context context, int typeCode) {
        RatingResponseModel model = null;
        if (typeCode == GameModel.SKAN_GAME_TYPE) {
            model = new RatingResponseModel().setTypeCode(typeCode).makeDummyDouble();
        } else {
            model = new RatingResponseModel().setTypeCode(typeCode).makeDummySimple();
        }

        new Gson().toJson(model);

        // The class token given to the observer names the type of the response. Each override
        // posts its event before handing control back to the superclass.
        NetworkManager.getSharedInstance().getRating(context, typeCode, new NetworkManager.NetworkRequestObserver<RatingResponseModel>(RatingResponseModel.class) {

            @Override
            public void onComplete(RatingResponseModel responseObject) {
                EventBus.getDefault().post(new RatingUpdateEvent(responseObject));
                super.onComplete(responseObject);
            }

            @Override
            public void onFail(Error error) {
                EventBus.getDefault().post(new RatingUpdateEvent(null));
                super.onFail(error);
            }

            @Override
            public void onFinal() {
                super.onFinal();
            }
        });
    }

    /**
     * A null model means the rating request failed.
     */
    public static class RatingUpdateEvent {
        RatingResponseModel model;

        public RatingUpdateEvent(RatingResponseModel model) {
            this.model = model;
        }

        public RatingResponseModel getModel() {
            return model;
        }
    }
}
