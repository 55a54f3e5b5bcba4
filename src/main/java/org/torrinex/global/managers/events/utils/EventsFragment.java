/*
 * Base fragment with the same sendEvent overloads as the activity base, forwarding to EventManager
 * with itself as sender, but it sends no screen views. Its context comes from
 * CustomApplication.getInstance(), so sending does not depend on the fragment being attached.
 */
package org.torrinex.global.managers.events.utils;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.HashMap;

import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.skanwords.CustomApplication;

public abstract class EventsFragment extends Fragment implements EventsSender {


  /**
   * Null additions route through the three-argument form and so reach the five-argument
   * sendCustomEvent.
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
    return CustomApplication.getInstance();
  }

  @Override
  public String eventSenderName() {
    return getClass().getSimpleName();
  }
}
