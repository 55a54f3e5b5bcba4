/*
 * Base activity that sends an analytics screen view, named after the concrete subclass, on every
 * resume, and forwards custom events to EventManager with itself as the EventsSender.
 */
package org.torrinex.global.managers.events.utils;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.events.EventManager;

public abstract class EventsActivity extends AppCompatActivity implements EventsSender {

  @Override
  protected void onResume() {
    super.onResume();
    // The screen name is set before the hit is built and sent because the tracker applies it to
    // later hits; in the other order the view would carry the previous name.
    EventManager.getInstance().getDefaultTracker(this).setScreenName(getClass().getSimpleName());
    EventManager.getInstance().getDefaultTracker(this).send(new HitBuilders.ScreenViewBuilder().build());
  }

  /**
   * Resolves to the three-argument overload with null additions, so even a plain event reaches the
   * five-argument sendCustomEvent with the true flag, never the additions-only path.
   */
  protected void sendEvent(String type) {
    sendEvent(type, null, null);
  }

  protected void sendEvent(String type, AdsManager.Reward rewardModel) {
    sendEvent(type, null, rewardModel);
  }

  protected void sendEvent(String action, HashMap<String, String> additions) {
    EventManager.getInstance().sendCustomEvent(this, action, additions);
  }

  protected void sendEvent(String action, HashMap<String, String> additions, AdsManager.Reward rewardModel) {
    EventManager.getInstance().sendCustomEvent(this, action, additions, rewardModel, true);
  }

  @Override
  public Context eventContext() {
    return this;
  }

  @Override
  public String eventSenderName() {
    return getClass().getSimpleName();
  }
}
