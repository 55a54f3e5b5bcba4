/*
 * Lazily created shared client that turns each backend operation into an HTTP request and runs it
 * asynchronously on one OkHttpClient. Every public request method follows the same pattern: build
 * a URL (mostly the SettingsManager endpoint plus a path, two of them fixed), ask NetworkUtil for
 * a Request, and on null call onFail then onFinal without touching the network. Otherwise
 * performRequestWithObserver enqueues the call, and NetworkUtil.parseResponseToClass receives the
 * response together with the observer's data class. The wrapping observer checks isComplete, posts
 * any reward or server message as sticky EventBus events, then calls onComplete. Every path ends
 * with onFinal, so callers can put cleanup there.
 */
package org.torrinex.global.managers.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.greenrobot.eventbus.EventBus;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.models.network.BaseResponseModel;
import org.torrinex.global.models.network.GameBaseModel;
import org.torrinex.global.models.network.social.SocialUserModel;
import org.torrinex.global.utils.Utils;

public class NetworkManager {

  /**
   * Created on the first getSharedInstance call; the public constructor still allows separate
   * instances, each with its own client and connection pool.
   */
  private static NetworkManager staticInstance = null;

  /**
   * Shared by every request from this instance, so all of them use the timeouts and TLS settings
   * built in the constructor.
   */
  OkHttpClient client;

  public static NetworkManager getSharedInstance() {
    if (staticInstance == null) {
      staticInstance = new NetworkManager();
    }
    return staticInstance;
  }

  public NetworkManager() {
    // Only the three listed TLS versions and the three AES-128-GCM suites are offered; a server
    // that supports none of them fails the handshake, which reaches performRequest's onFailure as
    // an IOException.
    ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
        .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_0, TlsVersion.TLS_1_1)
        .cipherSuites(
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
            CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
        .build();

    client = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .connectionSpecs(Collections.singletonList(spec))
        .build();
  }

  public <T extends BaseResponseModel> void
  loginUser(
      Context context,
      SocialUserModel socialUserModel,
      NetworkRequestObserver<T> networkRequestObserver) {

    // The path is appended directly to the configured endpoint, so that endpoint must already end
    // where a path segment can follow; the same holds for every endpoint-based method below.
    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "login_social";

    Request request = NetworkUtil.getLoginParamsAsJson(
        context,
        socialUserModel,
        url);

    // NetworkUtil returns null when it cannot build the request; the observer then gets a
    // message-less Error followed by onFinal, and no call is made.
    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  initUser(Context context, NetworkRequestObserver<T> networkRequestObserver) {
    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "init";

    Request request = NetworkUtil.getInitParamsAsJson(context, url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  requestTriviaQuestions(
      Context context,
      int count,
      NetworkRequestObserver<T> networkRequestObserver) {

    // Unlike most methods, this address is fixed and ignores the SettingsManager endpoint.
    String url = "https://backend.example/api/trivia_questions";

    Request request = NetworkUtil.getTriviaQuestionsParams(
        context,
        count,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  getSettings(
      Context context,
      NetworkRequestObserver<T> networkRequestObserver) {

    // Also a fixed address, so settings can be fetched whatever endpoint SettingsManager currently
    // holds.
    String url = "https://backend.example/api/settings";

    Request request = NetworkUtil.getSettingsParams(
        context,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  sendEvents(
      Context context,
      ArrayList<EventManager.EventModel> events,
      NetworkRequestObserver<T> networkRequestObserver) {

    // The whole events list goes into one request; its contents are shaped by
    // NetworkUtil.getEventParams.
    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "event";

    Request request = NetworkUtil.getEventParams(
        context,
        events,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  sendFCMToken(
      Context context,
      String refreshedToken,
      NetworkRequestObserver<T> networkRequestObserver) {

    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "fcm_token";

    Request request = NetworkUtil.getTokenParams(
        context,
        refreshedToken,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  getRating(
      Context context,
      int gameType,
      NetworkRequestObserver<T> networkRequestObserver) {

    // gameType is passed unchanged to the request builder, which decides how it is encoded.
    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "rating";
    Request request = NetworkUtil.getRequestRatingParams(
        context,
        gameType,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  retrieveGames(
      Context context,
      ArrayList<String> gamesIds,
      NetworkRequestObserver<T> networkRequestObserver) {

    // Shares the request_games path and builder with requestGames; this variant passes game ids
    // and null models, requestGames passes models and null ids.
    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "request_games";
    Request request = NetworkUtil.getRequestGamesParams(
        context,
        null,
        gamesIds,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  requestGames(
      Context context,
      ArrayList<GameBaseModel> games,
      NetworkRequestObserver<T> networkRequestObserver) {

    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "request_games";
    Request request = NetworkUtil.getRequestGamesParams(
        context,
        games,
        null,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  unlockGame(
      Context context,
      String gameId,
      NetworkRequestObserver<T> networkRequestObserver) {

    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "unlock_game";
    Request request = NetworkUtil.getUnlockGameParams(
        context,
        gameId,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  sendPurchaseData(
      Context context,
      Purchase purchase,
      NetworkRequestObserver<T> networkRequestObserver) {

    // Single-purchase variant; the list overload below posts to the same path through the list
    // form of getPurchaseParams.
    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "process_purchase";
    Request request = NetworkUtil.getPurchaseParams(
        context,
        purchase,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  sendPurchaseData(
      Context context,
      ArrayList<Purchase> purchases,
      NetworkRequestObserver<T> networkRequestObserver) {

    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "process_purchase";
    Request request = NetworkUtil.getPurchaseParams(
        context,
        purchases,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel>  void
  requestFreeGames(
      Context context,
      int typeCode,
      NetworkRequestObserver<T> networkRequestObserver) {

    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "request_free_games";
    Request request = NetworkUtil.getFreeGamesParams(
        context,
        typeCode,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  requestDailyBonus(
      Context context,
      boolean doubled,
      NetworkRequestObserver<T> networkRequestObserver) {

    // The doubled flag goes to the body builder; the path is the same for normal and doubled
    // bonuses.
    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "daily_bonus";
    Request request = NetworkUtil.getRequestBonusParams(
        context,
        doubled,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  requestDailyGames(
      Context context,
      NetworkRequestObserver<T> networkRequestObserver) {

    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "request_daily_games";

    // Reuses the settings body builder and changes only the path; requestAdsDialog below does the
    // same.
    Request request = NetworkUtil.getSettingsParams(
        context,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  requestAdsDialog(
      Context context,
      NetworkRequestObserver<T> networkRequestObserver) {

    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "ads_dialog";

    Request request = NetworkUtil.getSettingsParams(
        context,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  sendHintsStats(
      Context context,
      List<PreferencesManager.HintEvent> hintEvents,
      int totalHints,
      NetworkRequestObserver<T> networkRequestObserver) {

    // Hint stats, trivia stats and game progress all post to user_stat and differ only in the body
    // their NetworkUtil builder produces.
    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "user_stat";

    Request request = NetworkUtil.getHintsStatsParams(
        context,
        hintEvents,
        totalHints,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  sendTriviaStats(
      Context context,
      ArrayList<PreferencesManager.TriviaEvent> triviaEvents,
      NetworkRequestObserver<T> networkRequestObserver) {

    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "user_stat";

    Request request = NetworkUtil.getTriviaStatsParams(
        context,
        triviaEvents,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  sendGamesProgress(
      Context context,
      ArrayList<ProgressModel.ProgressSyncModel> progressSyncModels,
      String progressHash,
      String originalProgress,
      NetworkRequestObserver<T> networkRequestObserver) {

    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "user_stat";

    // progressHash and originalProgress are handed to the builder unchanged alongside the sync
    // models.
    Request request = NetworkUtil.getGamesProgressParams(
        context,
        progressSyncModels,
        progressHash,
        originalProgress,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }

  public <T extends BaseResponseModel> void
  restoreProgress(
      Context context,
      NetworkRequestObserver<T> networkRequestObserver) {

    // The restore body comes from its own builder, getRestoreProgressParams, not the settings
    // builder.
    String url = SettingsManager.getSharedInstance().getEndpointUrl() + "restore_progress";

    Request request = NetworkUtil.getRestoreProgressParams(
        context,
        url);

    if (request == null) {
      networkRequestObserver.onFail(new Error());
      networkRequestObserver.onFinal();
    } else {
      performRequestWithObserver(context, request, networkRequestObserver);
    }
  }


  private <T extends BaseResponseModel> void performRequestWithObserver(Context context, Request request, NetworkRequestObserver<T> networkRequestObserver) {
    // Wraps the caller's observer so that server-side completion, reward posting and the final
    // callback are handled in one place for every request.
    performRequest(request, new Utils.OperationObserverMainThread<T>() {
      @Override
      public void onSuccess(T response) {
        // A parsed response that reports itself incomplete counts as a failure: onComplete is
        // skipped and no reward or message events are posted, but onFinal still runs.
        if (!response.isComplete()) {
          networkRequestObserver.onFail(new Error("Request can't be complete"));
        } else {

          // Rewards and server messages are posted as sticky events for the UI
          if (response.getReward() != null) {
            // Sticky posting keeps the latest event of each type, so a subscriber that registers
            // later still receives it.
            EventBus.getDefault().postSticky(new AdsManager.RewardEvent(response.getReward().getType(), response.getReward()));
            // When a reward is present its message drives the dialog and any server message is
            // ignored; the server message is shown only when there is no reward.
            EventBus.getDefault().postSticky(new AdsManager.RewardDialogEvent(response.getReward().message));
          } else if (response.getServerMessage() != null) {
            EventBus.getDefault().postSticky(new AdsManager.RewardDialogEvent(response.getServerMessage()));
          }

          // Called after the sticky events are posted, so onComplete code already sees them on the
          // bus.
          networkRequestObserver.onComplete(response);
        }

        // Runs for both complete and incomplete responses, after onComplete or onFail.
        networkRequestObserver.onFinal();
      }

      @Override
      public void onFailure(Object failure) {
        if (networkRequestObserver != null) {
          networkRequestObserver.onFail(new Error("Request can't be complete"));
          networkRequestObserver.onFinal();
        }
      }
    }, networkRequestObserver.getDataClass());
  }

  private <T extends BaseResponseModel> void performRequest(
      final Request request,
      final Utils.OperationObserver<T> observer,
      final Class<? extends BaseResponseModel> dataClass) {

    // enqueue returns at once; OkHttp calls onFailure or onResponse later on its own dispatcher
    // thread.
    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(@NonNull Call call, IOException e) {
        e.printStackTrace();

        // Reported as a failed operation carrying the exception, with no result object.
        Utils.callOperationObserver(observer, null, false, e);
      }

      @Override
      public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // Every received response, including error status codes, goes to
        // NetworkUtil.parseResponseToClass, which decides between success and failure.
        NetworkUtil.parseResponseToClass(response, observer, dataClass);
      }
    });
  }

  /**
   * All callbacks have empty defaults, so subclasses override only the ones they need.
   */
  public abstract static class NetworkRequestObserver<T extends BaseResponseModel> {
    private Class<? extends BaseResponseModel> tClass;

    public void onComplete(T responseObject) { }
    public void onFail(Error error) { }
    public void onFinal() { }

    public NetworkRequestObserver() {
      // Without an explicit class the parse target is BaseResponseModel, whatever T is declared
      // as.
      tClass = BaseResponseModel.class;
    }

    public NetworkRequestObserver(Class<T> tClass) {
      // Binds the parse target to the subclass that onComplete expects.
      this.tClass = tClass;
    }

    public Class<? extends BaseResponseModel> getDataClass() {
      return tClass;
    }
  }

  public boolean networkAvailable(Context context) {
    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when there is no default network, which counts as
    // unavailable; reading it needs the ACCESS_NETWORK_STATE permission.
    return networkInfo != null && networkInfo.isConnected();
  }

  /**
   * Non-static inner class, so each instance needs an enclosing NetworkManager to be created.
   */
  public class NetworkMessage {
    String message;

    public NetworkMessage (String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }
}
