/*
 * Side-menu header that shows either sign-in buttons or the signed-in social profile. Every
 * constructor inflates the same layout into this view and calls init. init wires the click
 * handlers and then builds the UI once from UserManager and SettingsManager. rebuildUI reads the
 * current user each time and toggles which containers are visible, and updateUserInfo lets callers
 * run it again after sign-in state changes. Sign-in, share and logout pass the activity given to
 * setActivity, so that must be called before those buttons are used.
 */
package org.torrinex.global.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.torrinex.global.activities.MainActivity;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.network.social.SocialNetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.social.SocialUserModel;
import org.torrinex.global.utils.Utils;
import org.torrinex.skanwords.R;

public class SideMenuProfileView extends RelativeLayout {

    private LayoutInflater mInflater;
    /**
     * Cached by rebuildUI. Share and logout check it, so they act on the state from the last
     * rebuild, not the current UserManager state.
     */
    private SocialUserModel socialUserModel;
    /**
     * No constructor sets this; it stays null until setActivity is called.
     */
    private MainActivity mActivity;

    public SideMenuProfileView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init(context);
    }

    public SideMenuProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init(context);
    }

    public SideMenuProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init(context);
    }

    public SideMenuProfileView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        mInflater = LayoutInflater.from(context);
        init(context);
    }


    private void init(Context context) {
        // The third argument attaches the inflated layout to this view, so the findViewById calls
        // below search it.
        mInflater.inflate(R.layout.side_menu_profile, this, true);

        findViewById(R.id.info_area).setOnClickListener( v -> Utils.showMessageDialog(context, context.getString(R.string.authentication_alert), context.getString(R.string.authentication_alert_message)) );
        // Each sign-in option is shown only when auth for its network is active in settings.
        // rebuildUI repeats these checks, so a later rebuild picks up changed settings.
        findViewById(R.id.gp).setVisibility(SettingsManager.getSharedInstance().isAuthActiveForSocialNetwork("gp") ? View.VISIBLE : View.GONE);
        findViewById(R.id.fb).setVisibility(SettingsManager.getSharedInstance().isAuthActiveForSocialNetwork("fb") ? View.VISIBLE : View.GONE);
        findViewById(R.id.vk).setVisibility(SettingsManager.getSharedInstance().isAuthActiveForSocialNetwork("vk") ? VISIBLE : GONE);
        findViewById(R.id.gp_button).setOnClickListener( v -> authIn("gp"));
        findViewById(R.id.vk_button).setOnClickListener( v -> authIn("vk"));
        findViewById(R.id.fb_button).setOnClickListener( v -> authIn("fb"));
        
        rebuildUI();

        findViewById(R.id.share_btn).setOnClickListener( v -> {
            if (socialUserModel != null) {
                SocialNetworkManager.getSharedInstance().shareLink(mActivity);
            }
        });
        findViewById(R.id.logout_btn).setOnClickListener( v -> {
            if (socialUserModel != null) {
                UserManager.getSharedInstance().logout(mActivity);
            }
        });
    }

    private void authIn(String socialNetwork) {
        // The analytics event name ends with the network id, for example "authorize_side_vk", and
        // is sent before the authorize request starts.
        EventManager.getInstance().sendCustomEvent(mActivity, "authorize_side_" + socialNetwork);
        SocialNetworkManager.getSharedInstance().authorize(mActivity, socialNetwork);
    }

    private void rebuildUI() {
        // A number of 0 or less counts as no ID and shows the unknown-ID text. This label is
        // hidden anyway once a social user is present.
        if (UserManager.getSharedInstance().getUserNum() > 0) {
            ((TextView)findViewById(R.id.id_label)).setText("ID: " + UserManager.getSharedInstance().getUserNum());
        } else {
            ((TextView)findViewById(R.id.id_label)).setText(R.string.unknown_id);
        }
        socialUserModel = UserManager.getSharedInstance().getSocialUser();
        findViewById(R.id.premium_icon).setVisibility(UserManager.getSharedInstance().isPremium() ? View.VISIBLE : View.GONE);

        findViewById(R.id.gp).setVisibility((SettingsManager.getSharedInstance().isAuthActiveForSocialNetwork("gp")) ? View.VISIBLE : View.GONE);
        findViewById(R.id.fb).setVisibility((SettingsManager.getSharedInstance().isAuthActiveForSocialNetwork("fb")) ? View.VISIBLE : View.GONE);
        findViewById(R.id.vk).setVisibility((SettingsManager.getSharedInstance().isAuthActiveForSocialNetwork("vk")) ? View.VISIBLE : View.GONE);
        // Exactly one of the sign-in area and the profile controls is visible, chosen by whether a
        // social user exists.
        findViewById(R.id.auth_container).setVisibility((socialUserModel == null) ? View.VISIBLE : View.GONE);

        findViewById(R.id.control_container).setVisibility((socialUserModel != null) ? VISIBLE : GONE);
        findViewById(R.id.name_container).setVisibility((socialUserModel != null) ? View.VISIBLE : View.GONE);
        findViewById(R.id.email_label).setVisibility((socialUserModel != null && socialUserModel.getEmail() != null) ? View.VISIBLE : View.GONE);
        findViewById(R.id.id_label).setVisibility((socialUserModel == null) ? View.VISIBLE : View.GONE);

        ((ImageView)findViewById(R.id.avatar_image)).setImageResource(R.drawable.default_avatar);

        if (socialUserModel != null) {
            // Share visibility follows settings and is only updated while a user is signed in.
            findViewById(R.id.share_btn).setVisibility(SettingsManager.getSharedInstance().isSharingActive() ? View.VISIBLE : View.GONE);
            if (socialUserModel.getEmail() != null) {
                ((TextView)findViewById(R.id.email_label)).setText(socialUserModel.getEmail());
            }
            ((TextView)findViewById(R.id.name_label)).setText(socialUserModel.getFullName());
            // A network id other than fb, gp or vk leaves the logo image and tint from the
            // previous rebuild unchanged.
            if (socialUserModel.getNetworkId().equals("fb")) {
                ((ImageView)findViewById(R.id.social_network_logo_image)).setImageResource(R.drawable.ic_fb);
                ((ImageView)findViewById(R.id.social_network_logo_image)).setColorFilter(getContext().getResources().getColor(R.color.fb_color));
            } else if (socialUserModel.getNetworkId().equals("gp")) {
                ((ImageView)findViewById(R.id.social_network_logo_image)).setImageResource(R.drawable.ic_gp);
                ((ImageView)findViewById(R.id.social_network_logo_image)).setColorFilter(getContext().getResources().getColor(R.color.gp_color));
            } else if (socialUserModel.getNetworkId().equals("vk")) {
                ((ImageView)findViewById(R.id.social_network_logo_image)).setImageResource(R.drawable.ic_vk);
                ((ImageView)findViewById(R.id.social_network_logo_image)).setColorFilter(getContext().getResources().getColor(com.vk.sdk.R.color.vk_color));
            }
            // The default avatar set above stays when there is no URL, so a previous user's
            // picture is not left in place.
            if (socialUserModel.getAvatarUrl() != null) {
                Picasso.get().load(socialUserModel.getAvatarUrl()).into(((ImageView) findViewById(R.id.avatar_image)));
            }
        }
    }

    public void setActivity(MainActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Public entry point for refreshing after user data changes. It re-reads everything, including
     * the social-network visibility flags.
     */
    public void updateUserInfo() {
        rebuildUI();
    }
}
