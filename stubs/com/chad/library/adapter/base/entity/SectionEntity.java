// Stand-in for BaseRecyclerViewAdapterHelper (BRVAH) 2.x SectionEntity: that library is not
// served by Maven Central in the 2.x version the code calls.
package com.chad.library.adapter.base.entity;

/** One row of a sectioned list: a header (with its title) or an item t. */
public abstract class SectionEntity<T> {
    public boolean isHeader;
    public T t;
    public String header;

    public SectionEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
        this.t = null;
    }

    public SectionEntity(T t) {
        this.isHeader = false;
        this.header = null;
        this.t = t;
    }
}
