/*
 * View holder for a list header that shows a description label and hides it when the text is
 * empty.
 */
package org.torrinex.global.widgets;

import android.view.View;
import android.widget.TextView;

import org.torrinex.skanwords.R;

public class DescriptionHeaderViewHolder extends GamesListAdapter.GameListAdapterVH {

  public DescriptionHeaderViewHolder(View itemView) {
    super(itemView);
  }

  /**
   * Returns this so calls can be chained; the description must not be null, because isEmpty is
   * called on it.
   */
  public DescriptionHeaderViewHolder setDescription(String description) {
    itemView.findViewById(R.id.description_label).setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);
    ((TextView) itemView.findViewById(R.id.description_label)).setText(description);
    return this;
  }
}
