package org.torrinex.global.utils.adapters.recycler;

/**
 * The sectioned adapter of com.afollestad:sectioned-recyclerview under the project's package; the
 * library does all the work.
 */
public abstract class SectionedRecyclerViewAdapter<VH extends SectionedViewHolder>
        extends com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter<VH> implements ItemProvider {
}
