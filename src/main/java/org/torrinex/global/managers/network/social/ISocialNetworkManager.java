package org.torrinex.global.managers.network.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * One social network: sign-in, its activity results and sharing. Results are posted on the
 * EventBus as SocialNetworkManager events.
 */
public interface ISocialNetworkManager {
    String getId();

    void init(Context context);

    void authorize(AppCompatActivity context);

    void logout(AppCompatActivity context);

    boolean needLoader();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void shareAppLink(Activity activity, boolean withBonus);

    void shareText(Activity activity, String text);
}
