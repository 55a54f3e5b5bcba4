/*
 * Reports how many sections exist, how many items each section holds, and whether headers for
 * empty sections and footers are shown.
 */
package org.torrinex.global.utils.adapters.recycler;

import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface ItemProvider {
  int getSectionCount();

  int getItemCount(int section);

  boolean showHeadersForEmptySections();

  boolean showFooters();
}
