/*
 * Stand-in for thoughtbot expandable-recycler-view (not served in the version the code calls):
 * the members the app calls, doing the real work.
 */
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A group row: a click on it toggles the group; expand/collapse tell it the new state. */
public abstract class GroupViewHolder extends RecyclerView.ViewHolder {
    View.OnClickListener groupClickListener;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupClickListener != null) {
                    groupClickListener.onClick(v);
                }
            }
        });
    }

    public void setOnGroupClickListener(View.OnClickListener listener) {
        this.groupClickListener = listener;
    }

    public void expand() {
    }

    public void collapse() {
    }
}
