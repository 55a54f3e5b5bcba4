/*
 * Shows a daily-bonus countdown row and switches to a "bonus ready" label once the end time has
 * passed. init inflates the layout, reads the end time through update, and starts a Timer whose
 * task posts updateView to the main thread once a second. updateView recomputes the remaining
 * seconds from endTime and the current clock on every tick. The timer runs until cancel, which
 * onDetachedFromWindow calls; update can be called again to pick up a new end time from
 * SettingsManager.
 */
package org.torrinex.global.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.utils.Paints;
import org.torrinex.skanwords.R;

public class BonusTimerView extends RelativeLayout {
  private LayoutInflater mInflater;
  private Timer mTimer;
  private TextView bonusReadyText;
  /**
   * Bonus end time in epoch seconds, because updateView compares it with Date.getTime() divided by
   * 1000; it stays 0 if no bonus settings were ever available, which shows the ready state.
   */
  private long endTime;

  public BonusTimerView(Context context) {
    super(context);
    mInflater = LayoutInflater.from(context);
    init(context);
  }

  public BonusTimerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mInflater = LayoutInflater.from(context);
    init(context);
  }

  public BonusTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mInflater = LayoutInflater.from(context);
    init(context);
  }

  public BonusTimerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  private void init(final Context context) {
    mInflater.inflate(R.layout.bonus_timer_row, this, true);

    bonusReadyText = (TextView) findViewById(R.id.bonus_ready_label);
    bonusReadyText.setTypeface(Paints.getFont(5));

    // Reads endTime before the timer starts, so the first tick already has a target to count down
    // to.
    update();

    this.setFocusable(true);
    this.setClickable(true);
    this.setFocusableInTouchMode(true);

    // The TimerTask runs on the Timer's own thread, and views may only be touched on the main
    // thread, so each tick is posted through a Handler bound to the main looper.
    final Handler handler = new Handler(this.getContext().getMainLooper());
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        handler.post(() -> updateView());
      }
    };
    mTimer = new Timer();
    // A delay of 0 makes the first update run at once, and later updates follow every 1000 ms.
    mTimer.schedule(task, 0, 1000);
  }

  private void updateView() {
    // Remaining whole seconds until the bonus; zero or negative means the bonus is ready.
    long time = endTime - new Date().getTime() / 1000;

    TextView timeLabel;
    TextView bonusText;
    timeLabel = (TextView) this.findViewById(R.id.time_label);
    bonusText = (TextView) this.findViewById(R.id.textView);

    if (timeLabel != null) {
      if (time > 0) {
        // For example, time = 3725 gives hrs 1, min 62 % 60 = 2 and sec 5, formatted as 01:02:05;
        // hours are not wrapped, so 100 hours prints as 100.
        long hrs = time / 3600;
        long min = time / 60 % 60;
        long sec = time % 60;

        String formattedTime = String.format("%02d:%02d:%02d", hrs, min, sec);

        timeLabel.setText(formattedTime);
        timeLabel.setVisibility(VISIBLE);
        bonusText.setVisibility(VISIBLE);
        bonusReadyText.setVisibility(GONE);
        this.findViewById(R.id.imageView4).setVisibility(VISIBLE);
      } else {
        timeLabel.setVisibility(GONE);
        bonusText.setVisibility(GONE);
        bonusReadyText.setVisibility(VISIBLE);
        this.findViewById(R.id.imageView4).setVisibility(GONE);
      }
    }
  }

  /**
   * Stops the periodic updates for good; nothing restarts the timer, and a second call does
   * nothing because mTimer is set to null.
   */
  public void cancel() {
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Cancelling on detach stops a timer that would otherwise keep posting updates for a view that
    // is no longer shown.
    cancel();
  }

  /**
   * If the bonus settings are null, the previous endTime is kept.
   */
  public void update() {
    if (SettingsManager.getSharedInstance().getDailyBonusSettings() != null) {
      endTime = SettingsManager.getSharedInstance().getDailyBonusSettings().getBonusTime();
    }
  }
}
