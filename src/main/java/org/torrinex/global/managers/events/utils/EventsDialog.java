/*
 * Base dialog that reports lifecycle events to EventManager under its concrete subclass name: an
 * "open" event from the single-argument constructor and a "cancel" event after each cancel().
 * Events use the application instance as their context, not the dialog's own context.
 */
package org.torrinex.global.managers.events.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;

import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.skanwords.CustomApplication;

public abstract class EventsDialog extends Dialog implements EventsSender {

  protected boolean sendClose = false;

  public EventsDialog(@NonNull Context context) {
    super(context);

    // Only this constructor sends "open"; the themed and cancel-listener constructors send
    // nothing. The subclass name is already correct here because getClass() reports the runtime
    // type even while the superclass constructor runs.
    sendEvent("open");
  }

  public EventsDialog(@NonNull Context context, int themeResId) {
    super(context, themeResId);
  }

  public EventsDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
  }

  protected void sendEvent(String action) {
    sendEvent(action, null, null);
  }

  protected void sendEvent(String action, AdsManager.Reward rewardModel) {
    sendEvent(action, null, rewardModel);
  }

  protected void sendEvent(String action, HashMap<String, String> additions) {
    EventManager.getInstance().sendCustomEvent(this, action, additions);
  }

  protected void sendEvent(String action, HashMap<String, String> additions, AdsManager.Reward rewardModel) {
    EventManager.getInstance().sendCustomEvent(this, action, additions, rewardModel, true);
  }

  @Override
  public void cancel() {
    super.cancel();
    // Back presses and outside touches on a cancelable dialog go through cancel(), so they are
    // counted; a bare dismiss() bypasses this method and sends no event.
    sendEvent("cancel");
  }

  @Override
  public String eventSenderName() {
    return getClass().getSimpleName();
  }

  @Override
  public Context eventContext() {
    return CustomApplication.getInstance();
  }

  public void sendClose(boolean value) {
    sendClose = value;
  }
}
