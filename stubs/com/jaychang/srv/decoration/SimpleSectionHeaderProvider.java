// Stand-in for jaychang SimpleRecyclerView's SimpleSectionHeaderProvider: that library is not
// served by Maven Central in the version the code calls.
package com.jaychang.srv.decoration;

/** A SectionHeaderProvider with non-sticky headers and no top margin unless overridden. */
public abstract class SimpleSectionHeaderProvider<T> implements SectionHeaderProvider<T> {
    @Override
    public boolean isSticky() {
        return false;
    }

    @Override
    public int getSectionHeaderMarginTop(T item, int position) {
        return 0;
    }
}
