/*
 * Shows a side menu listing game types grouped under their parent name, marks the open type, and
 * posts a sticky open-game event on the event bus when a row is tapped. init must run before
 * update, setOpenedType or updateData, because it creates the adapter and finds the list and
 * profile views. update reads the game types from the game manager and either rebuilds the adapter
 * or, when the open type is not among them, asks for the first type to be opened. While attached,
 * the view listens on the bus to report failed sign-ins and refresh the profile block.
 */
package org.torrinex.global.activities;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.GameManager;
import org.torrinex.global.managers.PreferencesManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.managers.events.EventManager;
import org.torrinex.global.managers.events.utils.EventsSender;
import org.torrinex.global.managers.network.social.SocialNetworkManager;
import org.torrinex.global.managers.settings.SettingsManager;
import org.torrinex.global.models.network.settings.GameTypeResponseModel;
import org.torrinex.global.utils.Paints;
import org.torrinex.global.utils.Utils;
import org.torrinex.global.utils.adapters.ArraySectionedListAdapter;
import org.torrinex.global.widgets.SideMenuProfileView;
import org.torrinex.global.widgets.dialogs.AdsDialog;
import org.torrinex.skanwords.R;

/**
 * Side menu where user can navigate to categories of puzzles
 */
public class SideMenu extends LinearLayout implements EventsSender {

    private MenuAdapter mAdapter;
    private ListView mListView;

    private MainActivity mActivity;

    private SideMenuProfileView mProfileView;

    /**
     * Type code of the game marked as open; it starts at 0, so until setOpenedType is called,
     * update treats code 0 as open.
     */
    private int mOpenedType = 0;

    public SideMenu(final Context context) {
        super(context);
    }

    public SideMenu(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public SideMenu(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SideMenu(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Call once before the other public methods; until then the adapter, list and profile view are
     * null and any use of them throws.
     */
    public void init(MainActivity activity) {
        mActivity = activity;
        mAdapter = new MenuAdapter(activity, 0);
        // The list is looked up in the activity's view tree, while the profile view below is
        // looked up among this layout's own children.
        mListView = (ListView) activity.findViewById(R.id.side_menu_options_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new MenuClickListener());

        mProfileView = (SideMenuProfileView) findViewById(R.id.avatar_container);
        mProfileView.setActivity(mActivity);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach keeps the bus from delivering to a
        // detached view; the sticky subscriber also receives a pending sign-in event right away.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    public void updateData() {
        mProfileView.updateUserInfo();
    }

    public void update() {
        // The array is iterated without a null check, and gameTypes[0] is read when no match is
        // found, so both the loop and the fallback depend on the game manager's array.
        GameTypeResponseModel[] gameTypes = GameManager.getSharedInstance().getGameTypes();
        boolean opened = false;
        for (GameTypeResponseModel one : gameTypes) {
            if (one.typeCode == mOpenedType) {
                opened = true;
                break;
            }
        }

        // Example: types with codes 3 and 7 and mOpenedType 0 give no match, so an open event for
        // code 3 is posted and the adapter is not rebuilt on this call; with mOpenedType 7 the
        // adapter is rebuilt instead.
        if (!opened) {
            // Posted sticky, so a subscriber that registers after this call still receives the
            // event.
            EventBus.getDefault().postSticky(new AdsDialog.OpenGameEvent(gameTypes[0]));
        } else {
            mAdapter.update(gameTypes);
        }
    }

    public void setOpenedType(int type) {
        // Storing the code before update lets the rebuilt rows move the open-row styling to the
        // new type.
        mOpenedType = type;
        update();
    }

    public void openLastSeen() {
        // Only posts once game types are loaded; the game sent is the one stored in preferences,
        // not an entry from the loaded list.
        if (GameManager.getSharedInstance().getGameTypes() != null) {
            EventBus.getDefault().postSticky(new AdsDialog.OpenGameEvent(
                    (GameTypeResponseModel) PreferencesManager.getSharedInstance().getSerializablePref(
                            getContext(),
                            "LAST_SEEN_GAME_TYPE",
                            GameTypeResponseModel.class))
            );
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SocialNetworkManager.SocialUserModelChangeEvent event) {
        // Removing the sticky event means it is handled once and is not redelivered when the view
        // registers again after reattaching.
        EventBus.getDefault().removeStickyEvent(event);
        // Successful and cancelled sign-ins pass silently; only a failure that was not cancelled
        // shows the dialog.
        if (!event.isSuccess() && !event.isCancelled()) {
            //show auth error
            Utils.showErrorDialog(getContext(), new Error(getContext().getString(R.string.authentication_failed)));
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserManager.UserUpdateEvent event) {
        // Guards against a user update arriving after attach but before init has found the profile
        // view.
        if (mProfileView != null) {
            mProfileView.updateUserInfo();
        }
    }

    @Override
    public String eventSenderName() {
        return getClass().getSimpleName();
    }

    @Override
    public Context eventContext() {
        // Returns the activity passed to init, or null before init.
        return mActivity;
    }

    /**
     * Lays out game types as section headers and rows. sections keeps each typeParent in
     * first-seen order, and sectionsItems maps each parent to its types in array order.
     */
    private class MenuAdapter extends ArraySectionedListAdapter<String> {

        private List<String> sections = new ArrayList<>();
        private Map<String, List<GameTypeResponseModel>> sectionsItems = new HashMap<>();

        public MenuAdapter(Context context, int resource) {
            super(context, resource);
        }

        public MenuAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        public MenuAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        protected int getNumberOfSections() {
            return sections.size();
        }

        @Override
        protected int getNumberOfRowsInSection(int section) {
            // Counts from the raw types array rather than sectionsItems; both skip null entries,
            // so the count matches the per-parent list length.
            int count = 0;
            if (types != null) {
                for (GameTypeResponseModel one : types) {
                    if (one != null && sections.get(section).equals(one.typeParent)) {
                        count++;
                    }
                }
            }
            return count;
        }

        @Override
        protected boolean isEnabledSectionView(Context context, int section) {
            // Section headers cannot be selected, so taps on them do nothing.
            return false;
        }

        @Override
        public GameTypeResponseModel getItemInSectionAndRow(int section, int row) {
            // Row indexes into the per-parent list built in update, in the order the types
            // arrived.
            return sectionsItems.get(sections.get(section)).get(row);
        }

        @Override
        protected View newSectionView(Context context, int section, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.menu_header, parent, false);
        }

        @Override
        protected void bindSectionView(Context context, int section, View convertView) {
            ((TextView) convertView.findViewById(R.id.option_name)).setTypeface(Paints.getFont(5));

            if (convertView.findViewById(R.id.option_name) != null) {
                ((TextView) convertView.findViewById(R.id.option_name)).setText(sections.get(section));
            }
        }

        @Override
        protected View newRowViewInSection(Context context, int section, int row, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.side_item, parent, false);
        }

        @Override
        protected void bindRowViewInSection(Context context, int section, int row, View convertView) {
            // Font 2 is set first on every bind, so a recycled view that last showed the open row
            // does not keep font 3.
            GameTypeResponseModel one = getItemInSectionAndRow(section, row);

            ((TextView) convertView.findViewById(R.id.option_name)).setTypeface(Paints.getFont(2));

            // The open row also gets bullets around its name, so a type named Classic shows as "•
            // Classic •".
            boolean opened = one != null && one.typeCode == mOpenedType;
            if (opened) {
                //active style
                ((TextView) convertView.findViewById(R.id.option_name)).setTypeface(Paints.getFont(3));
            }

            // The new label needs trivia settings present, their new indicator enabled, and the
            // TRIVIA_SEEN preference not set.
            boolean hasNew = SettingsManager.getSharedInstance().getTriviaSettings() != null &&
                    SettingsManager.getSharedInstance().getTriviaSettings().isNewIndicator() &&
                    !PreferencesManager.getSharedInstance().getBoolPref(getContext(), "TRIVIA_SEEN");

            if (one != null && one.typeModelCode.equals("trivia") && hasNew) {
                convertView.findViewById(R.id.new_label).setVisibility(VISIBLE);
            } else {
                // Hidden explicitly so that a recycled view never keeps a label from an earlier
                // trivia row.
                convertView.findViewById(R.id.new_label).setVisibility(GONE);
            }

            //set data
            if (convertView.findViewById(R.id.option_name) != null) {
                ((TextView) convertView.findViewById(R.id.option_name)).setText((opened ? "\u2022 " : "") + sectionsItems.get(sections.get(section)).get(row).typeName + (opened ? " \u2022" : ""));
            }
        }

        /**
         * Last array passed to update; getNumberOfRowsInSection counts rows from it.
         */
        private GameTypeResponseModel[] types;

        /**
         * Example: parents A, B, A give sections [A, B], with A holding the first and third types
         * and B the second.
         */
        public void update(GameTypeResponseModel[] types) {
            this.types = types;
            // sections is cleared even when types is null, so no header asks for a map entry left
            // over from an earlier call.
            sections = new ArrayList<>();
            if (types != null) {
                sectionsItems = new HashMap<>();

                for (GameTypeResponseModel one : types) {
                    if (one != null) {
                        if (!sections.contains(one.typeParent)) {
                            sections.add(one.typeParent);
                        }
                        if (!sectionsItems.containsKey(one.typeParent)) {
                            sectionsItems.put(one.typeParent, new ArrayList<GameTypeResponseModel>());
                        }
                        sectionsItems.get(one.typeParent).add(one);
                    }
                }
            }
            // Tells the list to re-query section and row counts and rebind visible views.
            notifyDataSetChanged();
        }
    }

    private class MenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // item type 1 is a game type row, not a section header
            if (mAdapter.getItemType(position) == 1) {
                GameTypeResponseModel item = mAdapter.getItemInSectionAndRow(
                        mAdapter.getSectionForPosition(position),
                        mAdapter.getRowForPosition(position));
                if (item != null) {
                    EventBus.getDefault().postSticky(new AdsDialog.OpenGameEvent(item));
                    // Analytics event named after the type code, so a tap on type 5 sends
                    // "game_type_open_5".
                    EventManager.getInstance().sendCustomEvent(SideMenu.this, "game_type_open_" + item.typeCode, null);
                }
            }
        }
    }
}
