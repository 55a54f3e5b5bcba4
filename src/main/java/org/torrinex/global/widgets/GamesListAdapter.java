/*
 * Feeds a sectioned RecyclerView from an ArrayMap whose keys are section titles and whose values
 * are the ProgressModel rows of each section. Section numbers and row counts follow the map's
 * index order. Headers are bound with the key and rows with the list entry at the relative
 * position. Row buttons pass the row's model to a RowClickListener set from outside, and setModels
 * swaps the whole map and asks for a full redraw.
 */
package org.torrinex.global.widgets;

import android.app.Activity;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.utils.adapters.recycler.SectionedRecyclerViewAdapter;
import org.torrinex.global.utils.adapters.recycler.SectionedViewHolder;
import org.torrinex.skanwords.R;

public class GamesListAdapter extends SectionedRecyclerViewAdapter<GamesListAdapter.GameListAdapterVH> {

    private final Activity mContext;
    private final int mResource;
    /**
     * Keys are header titles and values are the rows under them; section index i always means the
     * i-th entry of this map.
     */
    private ArrayMap<String, List<ProgressModel>> mModels;
    private RowClickListener rowClickListener = null;
 
    public GamesListAdapter(Activity context, int resource) {
        mModels = new ArrayMap<>();
        mContext = context;
        mResource = resource;
    }

    @Override
    public int getSectionCount() {
        return mModels.size();
    }

    @Override
    public int getItemCount(int section) {
        return mModels.valueAt(section).size();
    }

    @Override
    public GameListAdapterVH onCreateViewHolder(ViewGroup parent, int viewType) {
        GameListAdapterVH vh = null;
        // -2: section header, -1: game row
        if (viewType == VIEW_TYPE_HEADER) {
            // With two or more sections every header uses the section layout; with exactly one,
            // the lone header uses the description layout. For example, a map with 3 keys gets
            // section_header_view for all three headers.
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(getSectionCount() > 1 ? R.layout.section_header_view : R.layout.description_header_view , parent, false);
            vh = new DescriptionHeaderViewHolder(layoutView);
        } else if (viewType == VIEW_TYPE_ITEM) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(mResource , parent, false);
            GameListRowViewHolder holder = new GameListRowViewHolder(layoutView);
            vh = holder;
            // The lambdas capture the holder, not a model, so each click reads getModel() as it
            // stands at click time, after any rebinding of this recycled holder. After a download
            // click every row is refreshed, even when no listener is set.
            layoutView.findViewById(R.id.download_images_button).setOnClickListener( v -> {
                if (rowClickListener != null) rowClickListener.downloadImages(holder.getModel());
                notifyDataSetChanged();
            });
            layoutView.findViewById(R.id.row_background).setOnClickListener(view -> {
                if (rowClickListener != null) rowClickListener.openGame(holder.getModel());
            });

        }
        return vh;
    }

    public void setRowClickListener(RowClickListener rowClickListener) {
        this.rowClickListener = rowClickListener;
    }

    @Override
    public void onBindHeaderViewHolder(GameListAdapterVH holder, int section, boolean expanded) {
        final String description = mModels.keyAt(section);
        DescriptionHeaderViewHolder vh = (DescriptionHeaderViewHolder)holder;
        vh.setDescription(description);
    }

    @Override
    public void onBindFooterViewHolder(GameListAdapterVH holder, int section) {

    }

    @Override
    public void onBindViewHolder(GameListAdapterVH holder, int section, int relativePosition, int absolutePosition) {
        // Looking up the list by key gives the same list as valueAt(section). relativePosition
        // counts from 0 within the section, so section 1, position 2 is the third model under the
        // second key.
        List<ProgressModel> sectionModels = mModels.get(mModels.keyAt(section));
        ProgressModel model = sectionModels.get(relativePosition);
        GameListRowViewHolder vh = (GameListRowViewHolder)holder;
        vh.fillValues(model);
    }

    /**
     * Stores the caller's map itself without copying it, so later edits to that map change what
     * the adapter reports. Any exception from notifying section 0 is ignored; the full refresh
     * above has already run.
     */
    public void setModels(ArrayMap<String, List<ProgressModel>> models) {
        mModels = models;
        notifyDataSetChanged();
        try {
            notifySectionChanged(0);
        } catch (Exception e) {}
    }

    /**
     * Flattens all sections into a new list in map order, so edits to the result don't touch the
     * adapter; an empty map gives an empty list.
     */
    public List<ProgressModel> getModels() {
        List<ProgressModel> gameModels = new ArrayList<>();
        for (Map.Entry<String, List<ProgressModel>> games : mModels.entrySet())
            gameModels.addAll(games.getValue());
        return gameModels;
    }

    public interface RowClickListener {
        public void downloadImages(ProgressModel model);
        public void openGame(ProgressModel model);
        public void rowClicked();
    }

    public static class GameListAdapterVH extends SectionedViewHolder {
        public GameListAdapterVH(View itemView) {
            super(itemView);
        }
    }

}
