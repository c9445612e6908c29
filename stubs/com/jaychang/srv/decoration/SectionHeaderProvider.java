// Stand-in for jaychang SimpleRecyclerView's SectionHeaderProvider: that library is not served by
// Maven Central in the version the code calls.
package com.jaychang.srv.decoration;

import android.view.View;

/** Tells SimpleRecyclerView where sections start and gives each section's header view. */
public interface SectionHeaderProvider<T> {
    View getSectionHeaderView(T item, int position);

    boolean isSameSection(T item, T nextItem);

    boolean isSticky();

    int getSectionHeaderMarginTop(T item, int position);
}
