/*
 * Each get...Params method starts from getBaseParams, adds the fields of its own call to that
 * JsonObject and passes it to post, which turns it into a POST Request. parseResponseToClass
 * handles the other direction, parsing the OkHttp Response body with Gson into the caller's model
 * class and reporting through Utils.callOperationObserver. The only shared state is the immutable
 * media type, so the static methods can be called from any thread in any order.
 */
package org.torrinex.global.managers.network;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.models.network.BaseResponseModel;
import org.torrinex.global.models.network.GameBaseModel;
import org.torrinex.global.models.network.social.SocialUserModel;
import org.torrinex.global.utils.DeviceID;
import org.torrinex.global.utils.Utils;

/**
 * Builds the backend requests for NetworkManager and maps the answers back. Every request is a
 * POST of a JSON object that carries device_id, user_id and lang plus the fields of its call; a
 * URL that cannot be parsed gives null.
 */
public class NetworkUtil {

    /**
     * Every request body is the JsonObject's toString, sent as UTF-8 JSON.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Gson serializes the whole SocialUserModel by its fields under the single key social_user.
     */
    public static Request getLoginParamsAsJson(Context context, SocialUserModel socialUserModel, String url) {
        JsonObject params = getBaseParams(context);
        params.add("social_user", new Gson().toJsonTree(socialUserModel));
        return post(url, params);
    }

    public static Request getInitParamsAsJson(Context context, String url) {
        JsonObject params = getBaseParams(context);
        // The hint count is read from UserManager when the request is built, not when it is sent.
        params.addProperty("hints_count", UserManager.getSharedInstance().getUserHintsCount());
        return post(url, params);
    }

    public static Request getTriviaQuestionsParams(Context context, int count, String url) {
        JsonObject params = getBaseParams(context);
        params.addProperty("count", count);
        return post(url, params);
    }

    public static Request getSettingsParams(Context context, String url) {
        return post(url, getBaseParams(context));
    }

    public static Request getEventParams(Context context, ArrayList<EventManager.EventModel> events, String url) {
        JsonObject params = getBaseParams(context);
        // The list goes out as a JSON array of Gson-serialized EventModel objects; an empty list
        // gives an empty array.
        params.add("events", new Gson().toJsonTree(events));
        return post(url, params);
    }

    public static Request getTokenParams(Context context, String token, String url) {
        JsonObject params = getBaseParams(context);
        params.addProperty("token", token);
        return post(url, params);
    }

    public static Request getRequestRatingParams(Context context, int gameType, String url) {
        JsonObject params = getBaseParams(context);
        // The game type goes out under type_code, the same key getFreeGamesParams uses.
        params.addProperty("type_code", gameType);
        return post(url, params);
    }

    /**
     * One of the two lists is null: games asks for new games, ids for games the user owns.
     */
    public static Request getRequestGamesParams(Context context, ArrayList<GameBaseModel> games, ArrayList<String> ids, String url) {
        // Each list that is not null adds its own key, so passing both sends both, and passing two
        // nulls sends only the base fields.
        JsonObject params = getBaseParams(context);
        if (games != null) {
            params.add("games", new Gson().toJsonTree(games));
        }
        if (ids != null) {
            params.add("games_ids", new Gson().toJsonTree(ids));
        }
        return post(url, params);
    }

    public static Request getUnlockGameParams(Context context, String gameId, String url) {
        JsonObject params = getBaseParams(context);
        params.addProperty("game_id", gameId);
        return post(url, params);
    }

    public static Request getPurchaseParams(Context context, Purchase purchase, String url) {
        // Wrapping the single purchase in a one-item list keeps one payload shape: purchases is
        // always an array.
        return getPurchaseParams(context, new ArrayList<>(Collections.singletonList(purchase)), url);
    }

    public static Request getPurchaseParams(Context context, ArrayList<Purchase> purchases, String url) {
        JsonObject params = getBaseParams(context);
        JsonArray array = new JsonArray();
        // Each purchase is sent as its raw original JSON string and its signature, not re-parsed,
        // so the server receives them exactly as the billing library gave them.
        for (Purchase purchase : purchases) {
            JsonObject item = new JsonObject();
            item.addProperty("original_json", purchase.getOriginalJson());
            item.addProperty("signature", purchase.getSignature());
            array.add(item);
        }
        params.add("purchases", array);
        return post(url, params);
    }

    public static Request getFreeGamesParams(Context context, int typeCode, String url) {
        JsonObject params = getBaseParams(context);
        params.addProperty("type_code", typeCode);
        return post(url, params);
    }

    public static Request getRequestBonusParams(Context context, boolean doubled, String url) {
        JsonObject params = getBaseParams(context);
        params.addProperty("doubled", doubled);
        return post(url, params);
    }

    public static Request getHintsStatsParams(Context context, List<PreferencesManager.HintEvent> hintEvents, int totalHints, String url) {
        JsonObject params = getBaseParams(context);
        params.add("hint_events", new Gson().toJsonTree(hintEvents));
        // Unlike getInitParamsAsJson, the hint total here comes from the caller rather than from
        // UserManager.
        params.addProperty("hints_count", totalHints);
        return post(url, params);
    }

    public static Request getTriviaStatsParams(Context context, ArrayList<PreferencesManager.TriviaEvent> triviaEvents, String url) {
        JsonObject params = getBaseParams(context);
        params.add("trivia_events", new Gson().toJsonTree(triviaEvents));
        return post(url, params);
    }

    public static Request getGamesProgressParams(Context context, ArrayList<ProgressModel.ProgressSyncModel> progressSyncModels, String progressHash, String originalProgress, String url) {
        JsonObject params = getBaseParams(context);
        params.add("games_progress", new Gson().toJsonTree(progressSyncModels));
        // The hash and the original progress string travel beside the games_progress array as
        // plain string properties.
        params.addProperty("progress_hash", progressHash);
        params.addProperty("original_progress", originalProgress);
        return post(url, params);
    }

    public static Request getRestoreProgressParams(Context context, String url) {
        return post(url, getBaseParams(context));
    }

    /**
     * Runs on OkHttp's thread. Only a 2xx answer whose body parses to an object counts as
     * success; anything else reaches the observer as a failure with no result.
     */
    @SuppressWarnings("unchecked")
    static <T extends BaseResponseModel> void parseResponseToClass(Response response, Utils.OperationObserver<T> observer, Class<? extends BaseResponseModel> dataClass) {
        // try-with-resources closes the body on every path, including the early return below.
        try (ResponseBody body = response.body()) {
            // A missing body becomes an empty string, so it fails the same check as an empty one.
            String json = body == null ? "" : body.string();
            if (!response.isSuccessful() || json.isEmpty()) {
                // The error carries the status code, so a 404 reports "HTTP 404" and a 200 with an
                // empty body reports "HTTP 200".
                Utils.callOperationObserver(observer, null, false, new Error("HTTP " + response.code()));
                return;
            }
            // The cast is unchecked: dataClass must be T or a subclass of it. A body Gson reads as
            // null, such as the literal null, leaves result null.
            T result = (T) new Gson().fromJson(json, dataClass);
            if (result == null) {
                Utils.callOperationObserver(observer, null, false, new Error("Empty response"));
            } else {
                Utils.callOperationObserver(observer, result, true, null);
            }
        } catch (IOException | JsonSyntaxException e) {
            Utils.callOperationObserver(observer, null, false, e);
        }
    }

    /**
     * Built fresh for each request, so user id and locale are the ones current at that moment;
     * callers add only keys other than these three.
     */
    private static JsonObject getBaseParams(Context context) {
        JsonObject params = new JsonObject();
        params.addProperty("device_id", DeviceID.getID(context));
        params.addProperty("user_id", UserManager.getSharedInstance().getUserId());
        params.addProperty("lang", Utils.getLocale());
        return params;
    }

    private static Request post(String url, JsonObject params) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // HttpUrl.parse gives null for a string without an http or https scheme, so every builder
        // returns null then, and no request is made.
        if (httpUrl == null) {
            return null;
        }
        return new Request.Builder()
                .url(httpUrl)
                .post(RequestBody.create(JSON, params.toString()))
                .build();
    }
}
