package org.torrinex.global.utils.adapters.recycler;

import android.view.View;

/**
 * The view holder of com.afollestad:sectioned-recyclerview under the project's package.
 */
public abstract class SectionedViewHolder extends com.afollestad.sectionedrecyclerview.SectionedViewHolder {
  public SectionedViewHolder(View itemView) {
    super(itemView);
  }
}
