package org.torrinex.skanwords;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;
import org.torrinex.global.database.DataBaseManager;
import org.torrinex.global.managers.AdsDialogsManager;
import org.torrinex.global.managers.ShopManager;
import org.torrinex.global.managers.TriviaManager;
import org.torrinex.global.managers.TutorialManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.network.social.SocialNetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.utils.Utils;

/**
 * The application: sets up the managers once per process, tells whether any activity is on
 * screen, runs the events timer while one is, and posts a sticky NetworkChangeEvent whenever the
 * connection changes.
 */
public class CustomApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static CustomApplication instance;

    private int startedActivities = 0;

    public static CustomApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The database keeps the first context it gets, so it must get one before any
        // getInstance(null).
        DataBaseManager.getInstance(this);
        SettingsManager.getSharedInstance().init(this);
        // The social manager reads the restored user.
        UserManager.getSharedInstance().init(this);
        ShopManager.getSharedInstance().init(this);
        SocialNetworkManager.getSharedInstance().init(this);
        TriviaManager.getSharedInstance().init(this);
        AdsDialogsManager.getSharedInstance().init(this);
        TutorialManager.getSharedInstance().init(this);

        registerActivityLifecycleCallbacks(this);

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EventBus.getDefault().postSticky(new Utils.NetworkChangeEvent(Utils.isOnline(context)));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * True while no activity of the app is started.
     */
    public boolean isBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            EventManager.getInstance().start();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            EventManager.getInstance().stop(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
