/*
 * Presents the daily bonus and lets the user take it, double it through a rewarded video, or
 * toggle local notifications. The "DAILY_BONUS_DOUBLED" preference drives two methods. checkAds
 * uses it to hide, enable or dim the double button, and updateBonusText uses it to hide the extra
 * bonus line once the bonus is doubled. onCreate registers with EventBus so each AdsUpdateEvent
 * re-runs checkAds on the main thread, and onStop unregisters. Taking the bonus hands it to
 * GameManager and dismisses the dialog.
 */
package org.torrinex.global.widgets.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.AdsManager;
import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.global.managers.events.utils.EventsDialog;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.utils.Paints;
import org.torrinex.skanwords.R;

public class DailyBonusDialog extends EventsDialog {

    private String bonusText = "";
    private final DisplayMetrics displaymetrics = new DisplayMetrics();

    public DailyBonusDialog(Context context) {
        super(context);
        setOwnerActivity((Activity) context);
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_bonus_dialog_view);
        ViewGroup.LayoutParams params = findViewById(R.id.dialog_view_container).getLayoutParams();
        // Writes 86% of the screen width into the container's params object, so 1080 px gives 928.
        params.width = (int) (displaymetrics.widthPixels * 0.86);
        CheckBox checkBox = findViewById(R.id.checkBox);
        ((TextView) findViewById(R.id.dialog_title_text_view)).setTypeface(Paints.getFont(2));
        ((TextView) findViewById(R.id.textView2)).setTypeface(Paints.getFont(2));
        ((TextView) findViewById(R.id.bonus_label)).setTypeface(Paints.getFont(2));
        checkBox.setTypeface(Paints.getFont(2));
        ((Button) findViewById(R.id.take_button)).setTypeface(Paints.getFont(2));
        findViewById(R.id.take_button).setOnClickListener(view -> take());
        updateBonusText();
        // Starts from the saved setting, and each click writes the new checked state back through
        // SettingsManager.
        checkBox.setChecked(SettingsManager.getSharedInstance().getLocalSettings().isLocalNotificationsEnabled());
        checkBox.setOnClickListener(view -> {
            Boolean checked = checkBox.isChecked();
            SettingsManager.getSharedInstance().setLocalNotificationsEnabled(getOwnerActivity(), checked);
        });

        findViewById(R.id.double_button).setOnClickListener(view -> doubleBonus());
        EventBus.getDefault().register(this);
        // Registration comes first; because the subscription is sticky, registering may already
        // have delivered a pending AdsUpdateEvent and run checkAds once.
        checkAds();
    }


    private void take(){
        // Before the bonus is doubled, the event name records whether the double button was
        // enabled when the bonus was taken.
        if(!PreferencesManager.getSharedInstance().getBoolPref(getOwnerActivity(), "DAILY_BONUS_DOUBLED")){
            if( findViewById(R.id.double_button).isEnabled()) {
                sendEvent("daily_take_visible_double");
            } else {
                sendEvent("daily_take_invisible_double");
            }
        }
        GameManager.getSharedInstance().receiveDailyBonus(getOwnerActivity());
        dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Has three states. Once the bonus is doubled, the label and button are hidden. A ready video
     * ad with a doublable bonus gives an enabled button at full opacity. Any other case shows the
     * button dimmed to 0.6 and disabled.
     */
    public void checkAds(){
        if (PreferencesManager.getSharedInstance().getBoolPref(getOwnerActivity(), "DAILY_BONUS_DOUBLED")){
            findViewById(R.id.double_label).setVisibility(View.GONE);
            findViewById(R.id.double_button).setVisibility(View.GONE);
        } else if (AdsManager.getSharedInstance().videoAdAvailable() && SettingsManager.getSharedInstance().getDailyBonusSettings().isDoublable()) {
            findViewById(R.id.double_label).setVisibility(View.VISIBLE);
            findViewById(R.id.double_button).setVisibility(View.VISIBLE);
            findViewById(R.id.double_button).setAlpha(1f);
            findViewById(R.id.double_button).setEnabled(true);
            ((TextView) findViewById(R.id.double_label)).setText(R.string.double_label_text);
        } else {
            findViewById(R.id.double_label).setVisibility(View.VISIBLE);
            findViewById(R.id.double_button).setVisibility(View.VISIBLE);
            findViewById(R.id.double_button).setAlpha(0.6f);
            findViewById(R.id.double_button).setEnabled(false);
        }
        updateBonusText();
    }

    private void doubleBonus(){
        // Passes a Reward marked as doubled to sendEvent; the dialog stays open afterwards.
        sendEvent("daily_double", new AdsManager.Reward().setDoubled());
    }

    public void setBonusText(String bonusText){
        this.bonusText = bonusText;
        updateBonusText();
    }

    /**
     * Each view lookup is null-checked, so this can run even when the labels are not present.
     */
    private void updateBonusText(){
        if(findViewById(R.id.bonus_label) != null) {
            ((TextView) findViewById(R.id.bonus_label)).setText(SettingsManager.getSharedInstance().getDailyBonusSettings().getBonusText(getOwnerActivity(), false));
        }
        if(findViewById(R.id.bonus_addition_label) != null) {
            // The extra line appears only when the settings give addition text and the bonus has
            // not been doubled.
            if(SettingsManager.getSharedInstance().getDailyBonusSettings().getBonusAdditionText() != null && !PreferencesManager.getSharedInstance().getBoolPref(getOwnerActivity(), "DAILY_BONUS_DOUBLED")) {
                findViewById(R.id.bonus_addition_label).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.bonus_addition_label)).setText(SettingsManager.getSharedInstance().getDailyBonusSettings().getBonusAdditionText());
            } else {
                findViewById(R.id.bonus_addition_label).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sticky, so the latest ads update is delivered at registration as well as each later one.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AdsManager.AdsUpdateEvent event) {
        checkAds();
    }
}
