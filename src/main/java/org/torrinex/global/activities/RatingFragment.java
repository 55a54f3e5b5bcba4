/*
 * Shows a leaderboard built from a rating model passed in the fragment arguments. The list's first
 * row is a header of up to three previous top players, followed by one row per rated user, and a
 * separate pinned row shows the signed-in user's own standing. The fragment stays registered on
 * the default EventBus from onCreate to onDestroy. Pulling to refresh asks RatingsManager to fetch
 * ratings for the game type in the arguments. The matching RatingUpdateEvent only clears the
 * refresh spinner and does not rebuild the adapter.
 */
package org.torrinex.global.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.torrinex.global.managers.RatingsManager;
import org.torrinex.global.managers.UserManager;
import org.torrinex.global.models.network.rating.RatingListModel;
import org.torrinex.global.models.network.rating.RatingUserModel;
import org.torrinex.global.utils.Paints;
import org.torrinex.skanwords.R;

public class RatingFragment extends Fragment {
    private ListView ratingListView;
    /**
     * Read from the arguments under "RATING_MODEL_EXTRA"; the empty label, the pinned row and the
     * adapter all read from this one model.
     */
    private RatingListModel ratingListModel;
    private TextView emptyListLabel;

    private SwipeRefreshLayout refresher;

    private RatingListAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the subscription spans the whole fragment
        // lifetime, not just the time its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rating, container, false);

        ratingListView = (ListView) view.findViewById(R.id.rating_list);
        ratingListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        refresher = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        // Сеттим лисенер на свайп
        refresher.setOnRefreshListener(
                this::requestRatingUpdate
        );

        // The rest of this method reads ratingListModel directly, so the caller must supply the
        // model under this key.
        Bundle arguments = getArguments();
        if (arguments != null)
            ratingListModel = (RatingListModel) arguments.getSerializable("RATING_MODEL_EXTRA");

        emptyListLabel = (TextView) view.findViewById(R.id.empty_list_label);
        // A null or empty rating list shows the empty label; the adapter still renders its header
        // row at position 0 in either case.
        if (ratingListModel.getRating() == null || ratingListModel.getRating().size() <= 0) {
            emptyListLabel.setVisibility(View.VISIBLE);
        } else {
            emptyListLabel.setVisibility(View.GONE);
        }

        updateRating();

        View userRating = view.findViewById(R.id.user_rating);
        // The pinned row appears only when a social user is logged in and the model carries a
        // userRating; the same condition guards the binding below.
        userRating.setVisibility(UserManager.getSharedInstance().getSocialUser() != null && ratingListModel.getUserRating() != null ? View.VISIBLE : View.GONE);

        if (UserManager.getSharedInstance().getSocialUser() != null && ratingListModel.getUserRating() != null) {
            TextView points = (TextView) userRating.findViewById(R.id.points_label);
            TextView name = (TextView) userRating.findViewById(R.id.name_label);
            TextView place = (TextView) userRating.findViewById(R.id.place_label);

            name.setText(ratingListModel.getUserRating().getName());
            // Concatenating with "" makes setText receive text; passing the bare int would make it
            // look the number up as a string resource id.
            points.setText(ratingListModel.getUserRating().getPoints() + "");
            place.setText(ratingListModel.getUserRating().getPlace() + "");
            userRating.findViewById(R.id.background).setBackgroundColor(Color.TRANSPARENT);

            ((ImageView) userRating.findViewById(R.id.avatar_image)).setImageResource(R.drawable.default_avatar);
            // The default avatar is set first, so it stays when there is no URL and is replaced
            // only when Picasso finishes loading.
            if (ratingListModel.getUserRating().getAvatarUrl() != null) {
                Picasso.get()
                        .load(ratingListModel.getUserRating().getAvatarUrl())
                        .into(((ImageView) userRating.findViewById(R.id.avatar_image)));
            }
        }


        return view;
    }

    private void requestRatingUpdate() {
        // The game type falls back to 0 when the argument is absent; the spinner is cleared by
        // onMessageEvent when a RatingUpdateEvent is posted.
        RatingsManager.getSharedInstance().getRatingForType(getActivity(), getArguments().getInt("GAME_TYPE_EXTRA", 0));
        refresher.setRefreshing(true);
    }

    private void updateRating() {

        // A new adapter is created on each call, so the list is re-read from ratingListModel
        // rather than updated in place.
        adapter = new RatingListAdapter(getActivity(), R.layout.rating_row, ratingListModel);

        ratingListView.setAdapter(adapter);
    }

    /**
     * Runs on the main thread because it changes the refresher view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RatingsManager.RatingUpdateEvent event) {
        refresher.setRefreshing(false);
    }

    /**
     * Shifts the model's rating list down by one so that position 0 can hold the previous-winners
     * header; getCount, getItem and getItemViewType all apply the same offset. For example, with
     * three rated users getCount is 4, position 0 is the header, and position 3 maps to the user
     * at index 2.
     */
    public class RatingListAdapter extends ArrayAdapter<RatingUserModel> {
        /**
         * View type ids must lie in 0 to getViewTypeCount()-1, which is what ListView recycling
         * expects.
         */
        public static final int WINNERS_VIEW = 0;
        public static final int USER_VIEW = 1;
        private final RatingListModel model;
        private final int mResourceId;

        RatingListAdapter(Context context, int resource, RatingListModel ratingListModel) {
            // A null rating list is replaced by an empty one so the base adapter has a list;
            // getCount is then 1, which is only the header.
            super(context, resource, ratingListModel.getRating() != null ? ratingListModel.getRating() : new ArrayList<>());
            this.model = ratingListModel;
            mResourceId = resource;
        }

        @Override
        public int getItemViewType(int position) {
            int result = WINNERS_VIEW;
            // Only position 0 is the header; every other position is a user row.
            switch (position) {
                case 0: {
                    result = WINNERS_VIEW;
                    break;
                }
                default: {
                    result = USER_VIEW;
                }
            }
            return result;
        }

        @Override
        public int getViewTypeCount() {
            // Two types keep header rows and user rows in separate recycle pools, so rebuildView
            // is never given a row inflated for the other layout.
            return 2;
        }

        // Position 0 is the winners header, so list items are shifted by one
        @Nullable
        @Override
        public RatingUserModel getItem(int position) {
            return position > 0 ? super.getItem(position - 1) : null;
        }

        @Override
        public int getCount() {
            return super.getCount() + 1;
        }

        @Override
        public @NonNull
        View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled view already has the layout of this position's type, so only its contents
            // are rebound.
            if (convertView != null) {
                rebuildView(convertView, getItemViewType(position), getItem(position));

                return convertView;
            } else {

                convertView = createRowView(parent, getItemViewType(position));
                rebuildView(convertView, getItemViewType(position), getItem(position));

                return convertView;
            }
        }

        private View createRowView(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View v;

            if (viewType == WINNERS_VIEW) {
                // The winners layout is used only when there is at least one previous top player;
                // otherwise a blank row still fills position 0.
                if (model.getPrevTopRating() != null && model.getPrevTopRating().size() >= 1) {
                    v = inflater.inflate(R.layout.winners_layout, parent, false);

                    TextView name = (TextView) v.findViewById(R.id.name_b_label);
                    // Fonts are set once at inflation because recycled rows keep them.
                    name.setTypeface(Paints.getFont(2));
                    name = (TextView) v.findViewById(R.id.name_g_label);
                    name.setTypeface(Paints.getFont(2));
                    name = (TextView) v.findViewById(R.id.name_s_label);
                    name.setTypeface(Paints.getFont(2));
                } else
                    v = inflater.inflate(R.layout.blank, parent, false);
            } else {
                v = inflater.inflate(mResourceId, parent, false);

                TextView points = (TextView) v.findViewById(R.id.points_label);
                TextView name = (TextView) v.findViewById(R.id.name_label);
                TextView place = (TextView) v.findViewById(R.id.place_label);
                points.setTypeface(Paints.getFont(3));
                name.setTypeface(Paints.getFont(2));
                place.setTypeface(Paints.getFont(5));
            }


            return v;
        }

        private void rebuildView(View view, int viewType, RatingUserModel item) {

            if (viewType == WINNERS_VIEW) {
                // This is the same test as in createRowView. A blank header has none of the winner
                // views, so in that case it is left unbound.
                if (model.getPrevTopRating() != null && model.getPrevTopRating().size() >= 1) {
                    bindWinnersView(view);
                }
            } else {

                TextView points = (TextView) view.findViewById(R.id.points_label);
                TextView name = (TextView) view.findViewById(R.id.name_label);
                TextView place = (TextView) view.findViewById(R.id.place_label);

                name.setText(item.getName());
                points.setText(item.getPoints() + "");
                place.setText(item.getPlace() + "");
                // The background is reset before the check because a recycled row may still carry
                // the highlight from another user.
                view.findViewById(R.id.background).setBackgroundColor(Color.TRANSPARENT);
                // The current user's own row gets a fixed highlight color, but only while a social
                // user is logged in.
                if (UserManager.getSharedInstance().getSocialUser() != null && item.getId().equals(UserManager.getSharedInstance().getUserId())) {
                    view.findViewById(R.id.background).setBackgroundColor(0xffebfcd8);
                }

                ((ImageView) view.findViewById(R.id.avatar_image)).setImageResource(R.drawable.default_avatar);
                // The default avatar is set first so that a recycled row never keeps the previous
                // user's picture; a failed load falls back to the same image.
                if (item.getAvatarUrl() != null) {
                    Picasso.get()
                            .load(item.getAvatarUrl())
                            .error(R.drawable.default_avatar)
                            .into(((ImageView) view.findViewById(R.id.avatar_image)));
                }
            }
        }

        /**
         * Index 0 of the previous top list fills the "g" slot, index 1 the "s" slot and index 2
         * the "b" slot, and slots beyond the list size are left as they are. For example, with two
         * previous winners only the g and s slots are filled.
         */
        private void bindWinnersView(View view) {
            TextView winnersText = (TextView) view.findViewById(R.id.pre_winners_label);
            winnersText.setText(model.getPrevWinnersText());

            TextView name = view.findViewById(R.id.name_g_label);
            name.setText(model.getPrevTopRating().get(0).getName());
            ImageView avatar = view.findViewById(R.id.avatar_g_image);

            if (model.getPrevTopRating().get(0).getAvatarUrl() != null) {
                Picasso.get()
                        .load(model.getPrevTopRating().get(0).getAvatarUrl())
                        .error(R.drawable.default_avatar)
                        .into(avatar);
            }

            if (model.getPrevTopRating().size() > 1) {
                name = (TextView) view.findViewById(R.id.name_s_label);
                name.setText(model.getPrevTopRating().get(1).getName());
                avatar = (ImageView) view.findViewById(R.id.avatar_s_image);

                if (model.getPrevTopRating().get(1).getAvatarUrl() != null) {
                    Picasso.get()
                            .load(model.getPrevTopRating().get(1).getAvatarUrl())
                            .error(R.drawable.default_avatar)
                            .into(avatar);
                }
            }

            if (model.getPrevTopRating().size() > 2) {
                name = (TextView) view.findViewById(R.id.name_b_label);
                name.setText(model.getPrevTopRating().get(2).getName());
                avatar = (ImageView) view.findViewById(R.id.avatar_b_image);

                if (model.getPrevTopRating().get(2).getAvatarUrl() != null) {
                    Picasso.get()
                            .load(model.getPrevTopRating().get(2).getAvatarUrl())
                            .error(R.drawable.default_avatar)
                            .into(avatar);
                }
            }
        }
    }
}
