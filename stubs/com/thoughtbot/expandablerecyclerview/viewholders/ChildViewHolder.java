/*
 * Stand-in for thoughtbot expandable-recycler-view (not served in the version the code calls):
 * the members the app calls, doing the real work.
 */
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A child row under an expanded group. */
public class ChildViewHolder extends RecyclerView.ViewHolder {
    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
