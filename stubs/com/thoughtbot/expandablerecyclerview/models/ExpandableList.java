/*
 * Stand-in for thoughtbot expandable-recycler-view (not served in the version the code calls):
 * the members the app calls, doing the real work.
 */
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

/** The groups with their expanded state, flattened into adapter positions. */
public class ExpandableList {
    public final List<? extends ExpandableGroup> groups;
    public final boolean[] expandedGroupIndexes;

    public ExpandableList(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expandedGroupIndexes = new boolean[groups.size()];
    }

    private int rowCount(int groupIndex) {
        return expandedGroupIndexes[groupIndex] ? groups.get(groupIndex).getItemCount() + 1 : 1;
    }

    public int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += rowCount(i);
        }
        return count;
    }

    /** {groupIndex, childIndex}; childIndex is -1 for the group row itself. */
    public int[] getUnflattenedPosition(int flatPosition) {
        int position = flatPosition;
        for (int i = 0; i < groups.size(); i++) {
            int rows = rowCount(i);
            if (position < rows) {
                return new int[]{i, position - 1};
            }
            position -= rows;
        }
        throw new IndexOutOfBoundsException("flat position " + flatPosition);
    }

    public int getFlattenedGroupIndex(int groupIndex) {
        int position = 0;
        for (int i = 0; i < groupIndex; i++) {
            position += rowCount(i);
        }
        return position;
    }

    public int getFlattenedGroupIndex(ExpandableGroup group) {
        return getFlattenedGroupIndex(groups.indexOf(group));
    }
}
