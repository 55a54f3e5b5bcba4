/*
 * Shows a question and lets the user share it with the app's full share URL appended. It can go to
 * the "vk" or "fb" network through SocialNetworkManager, or to other apps through Utils.sharePost.
 * Each share sends an event named after its target and dismisses the dialog, while the close
 * button cancels it instead. setQuestion must be called before onCreate, which puts the text on
 * screen.
 */
package org.torrinex.global.widgets.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.torrinex.global.managers.events.utils.EventsDialog;
import org.torrinex.global.managers.network.social.SocialNetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.utils.Paints;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.R;

public class AskHelpDialog extends EventsDialog {
    private String text;
    private DisplayMetrics displaymetrics = new DisplayMetrics();

    /**
     * The context must be an Activity; it becomes the owner passed to the share calls.
     */
    AskHelpDialog(@NonNull Context context) {
        super(context);
        setOwnerActivity((Activity) context);
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ask_help_dialog_view);
        ViewGroup.LayoutParams params = findViewById(R.id.dialog_view_container).getLayoutParams();
        params.width = (int) (displaymetrics.widthPixels * 0.9);
        findViewById(R.id.dialog_view_container).setLayoutParams(params);
        findViewById(R.id.close_button).setOnClickListener(view -> {
            // Uses cancel rather than dismiss, so any cancel listener set on the dialog runs
            // before it closes.
            cancel();
        });
        findViewById(R.id.other_button).setOnClickListener(view -> {
            Utils.sharePost(getOwnerActivity(), text + "\n" + SettingsManager.getSharedInstance().getShareUrlFull());
            sendEvent("share_text_other");
            dismiss();
        });
        ((Button) findViewById(R.id.close_button)).setTypeface(Paints.getFont(2));
        ((Button) findViewById(R.id.other_button)).setTypeface(Paints.getFont(2));
        ((TextView) findViewById(R.id.title)).setTypeface(Paints.getFont(2));
        findViewById(R.id.vk_button).setOnClickListener(view ->shareTo("vk"));
        findViewById(R.id.fb_button).setOnClickListener(view ->shareTo("fb"));
        ((TextView) findViewById(R.id.question_text)).setTypeface(Paints.getFont(2));
        ((TextView) findViewById(R.id.question_text)).setText(text);
    }

    /**
     * For "vk" this sends "share_text_vk" and shares the question, a newline and the share URL.
     */
    private void shareTo(String socialNetwork) {
        sendEvent("share_text_" + socialNetwork);
        SocialNetworkManager.getSharedInstance().shareText(getOwnerActivity(), socialNetwork, text + "\n" + SettingsManager.getSharedInstance().getShareUrlFull());
        dismiss();
    }

    /**
     * Returns this so it can be chained after the constructor, as AdsDialogFragment does.
     */
    public AskHelpDialog setQuestion(String text) {
        this.text = text;
        return this;
    }
}
