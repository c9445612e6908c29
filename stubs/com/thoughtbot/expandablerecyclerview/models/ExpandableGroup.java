/*
 * Stand-in for thoughtbot expandable-recycler-view (not served in the version the code calls):
 * the members the app calls, doing the real work.
 */
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

/** A group row (its parent object) and the child items shown under it when expanded. */
public class ExpandableGroup {
    private final Object parent;
    private final List<?> items;

    public ExpandableGroup(Object parent, List<?> items) {
        this.parent = parent;
        this.items = items;
    }

    public Object getParent() {
        return parent;
    }

    public List<?> getItems() {
        return items;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
