/*
 * Turns the flat positions a ListView asks about into a section and a row. It walks the sections
 * from the first on every call, adding one header plus that section's row count for each.
 * getCount, getSectionForPosition and getRowForPosition share this walk, so they agree as long as
 * the subclass's counts stay the same between calls. getView uses the section and row to choose
 * between a header view and a row view, and the two view types let the list reuse each kind only
 * for its own kind.
 */
package org.torrinex.global.utils.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A ListView adapter of sections, each a header followed by its rows. Positions run over headers
 * and rows together: with sections of 2 and 1 rows, position 0 is header 0, 1-2 its rows, 3
 * header 1 and 4 its row. Subclasses supply the counts and make and bind the views.
 */
public abstract class ArraySectionedListAdapter<T> extends ArrayAdapter<T> {

    /**
     * The type values must lie in 0 to getViewTypeCount() - 1, which is why they are 0 and 1.
     */
    private static final int ITEM_TYPE_SECTION = 0;
    private static final int ITEM_TYPE_ROW = 1;

    public ArraySectionedListAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ArraySectionedListAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public ArraySectionedListAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    protected abstract int getNumberOfSections();

    protected abstract int getNumberOfRowsInSection(int section);

    protected abstract boolean isEnabledSectionView(Context context, int section);

    public abstract Object getItemInSectionAndRow(int section, int row);

    protected abstract View newSectionView(Context context, int section, ViewGroup parent);

    protected abstract void bindSectionView(Context context, int section, View convertView);

    protected abstract View newRowViewInSection(Context context, int section, int row, ViewGroup parent);

    protected abstract void bindRowViewInSection(Context context, int section, int row, View convertView);

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getNumberOfSections(); section++) {
            // Each section adds its header too: sections of 2 and 1 rows give 3 + 2 = 5.
            count += 1 + getNumberOfRowsInSection(section);
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    /**
     * ITEM_TYPE_ROW (1) for a row, ITEM_TYPE_SECTION (0) for a section header.
     */
    public int getItemType(int position) {
        // A position past the last row also gets -1 from getRowForPosition, so it is reported as a
        // header.
        return getRowForPosition(position) < 0 ? ITEM_TYPE_SECTION : ITEM_TYPE_ROW;
    }

    public int getSectionForPosition(int position) {
        int start = 0;
        for (int section = 0; section < getNumberOfSections(); section++) {
            // With 2 and 1 rows, section 0 covers positions 0 to 2 (end 3) and section 1 covers 3
            // to 4 (end 5); a position of 5 or more falls through to -1.
            int end = start + 1 + getNumberOfRowsInSection(section);
            if (position < end) return section;
            start = end;
        }
        return -1;
    }

    /**
     * The row inside its section, or -1 for a section header.
     */
    public int getRowForPosition(int position) {
        int start = 0;
        for (int section = 0; section < getNumberOfSections(); section++) {
            int end = start + 1 + getNumberOfRowsInSection(section);
            // For position 4, section 0 ends at 3 and start becomes 3; section 1 ends at 5 and
            // gives 4 - 3 - 1 = 0, while its header at 3 gives -1.
            if (position < end) return position - start - 1;
            start = end;
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the ListView ask isEnabled for each position, so a header can be made
        // unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (getItemType(position) == ITEM_TYPE_SECTION) {
            return isEnabledSectionView(getContext(), getSectionForPosition(position));
        }
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        if (getItemType(position) == ITEM_TYPE_SECTION) {
            // A recycled convertView comes from the same view type, so it is bound without being
            // made again.
            if (convertView == null) {
                convertView = newSectionView(getContext(), section, parent);
            }
            bindSectionView(getContext(), section, convertView);
        } else {
            int row = getRowForPosition(position);
            if (convertView == null) {
                convertView = newRowViewInSection(getContext(), section, row, parent);
            }
            bindRowViewInSection(getContext(), section, row, convertView);
        }
        return convertView;
    }
}
