// Stand-in for jaychang SimpleRecyclerView's OnLoadMoreListener: that library is not served by
// Maven Central in the version the code calls.
package com.jaychang.srv;

/** Asked by SimpleRecyclerView when the list is scrolled to its end. */
public interface OnLoadMoreListener {
    boolean shouldLoadMore();

    void onLoadMore();
}
