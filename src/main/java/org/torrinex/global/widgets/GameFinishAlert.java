/*
 * End-of-game dialog that shows the award text and offers take, next, double and share buttons,
 * sending each click to an optional AlertResultInterface. The constructor records screen metrics
 * from the owning Activity. onCreate uses them to size the dialog to 86% of the screen width, then
 * applies fonts and wires the buttons. checkAds then chooses whether the double-reward option or
 * the share button is visible. Take, next and double dismiss the dialog even when no listener is
 * set; share leaves it open.
 */
package org.torrinex.global.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.utils.Paints;
import org.torrinex.skanwords.R;

public class GameFinishAlert extends Dialog {
  private final String awardText;
  private final DisplayMetrics displaymetrics;
  private boolean canDouble = false;
  private AlertResultInterface alertResultListener = null;

  /**
   * The context must be an Activity; any other Context throws ClassCastException at the cast
   * below.
   */
  public GameFinishAlert(Context context, String awardText, boolean canDouble) {
    super(context);
    this.awardText = awardText;
    this.canDouble = canDouble;
    displaymetrics = new DisplayMetrics();
    setOwnerActivity((Activity) context);
    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.game_finish_dialog_view);

    View view = findViewById(R.id.dialog_view_container);
    ViewGroup.LayoutParams params = view.getLayoutParams();
    // The width comes from metrics captured at construction, for example 1080 px × 0.86 = 928 px.
    params.width = (int) (displaymetrics.widthPixels * 0.86);

    ((TextView) findViewById(R.id.dialog_title_text_view)).setTypeface(Paints.getFont(2));
    ((TextView) findViewById(R.id.award_label)).setText(awardText);
    ((TextView) findViewById(R.id.award_label)).setTypeface(Paints.getFont(2));
    ((TextView) findViewById(R.id.double_label)).setTypeface(Paints.getFont(2));
    ((Button) findViewById(R.id.take_button)).setTypeface(Paints.getFont(2));
    ((Button) findViewById(R.id.next_button)).setTypeface(Paints.getFont(2));
    ((Button) findViewById(R.id.double_button)).setTypeface(Paints.getFont(2));
    ((Button) findViewById(R.id.share_button)).setTypeface(Paints.getFont(2));

    // The listener is notified before dismiss, so it runs while the dialog is still showing.
    findViewById(R.id.take_button).setOnClickListener(v -> {
      if (alertResultListener != null) {
        alertResultListener.onExitGame();
      }
      GameFinishAlert.this.dismiss();
    });

    findViewById(R.id.next_button).setOnClickListener(v -> {
      if (alertResultListener != null) {
        alertResultListener.onNextGame();
      }
      GameFinishAlert.this.dismiss();
    });

    findViewById(R.id.double_button).setOnClickListener(v -> {
      if (alertResultListener != null) {
        alertResultListener.onDouble();
      }
      GameFinishAlert.this.dismiss();
    });

    // Sharing keeps the dialog open
    findViewById(R.id.share_button).setOnClickListener(v -> {
      if (alertResultListener != null) {
        alertResultListener.onShare();
      }
    });

    checkAds();
  }

  /**
   * The double option appears only when a video ad is available, canDouble was passed as true and
   * overlay sharing is off, and in that case share is hidden. Otherwise share is made visible only
   * when sharing is enabled; if not, it keeps the visibility set by the layout.
   */
  private void checkAds() {
    if (AdsManager.getSharedInstance().videoAdAvailable() && canDouble && !SettingsManager.getSharedInstance().overlaySharing()) {
      findViewById(R.id.double_label).setVisibility(View.VISIBLE);
      findViewById(R.id.double_button).setVisibility(View.VISIBLE);
      findViewById(R.id.share_button).setVisibility(View.GONE);
    } else {
      findViewById(R.id.double_label).setVisibility(View.GONE);
      findViewById(R.id.double_button).setVisibility(View.GONE);
      if (SettingsManager.getSharedInstance().isShareEnabled()) {
        findViewById(R.id.share_button).setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * May be replaced or cleared with null at any time, because each click reads the current value.
   */
  public void setAlertResultListener(AlertResultInterface alertResultListener) {
    this.alertResultListener = alertResultListener;
  }

  public interface AlertResultInterface {
    void onExitGame();

    void onNextGame();

    void onDouble();

    void onShare();
  }
}
