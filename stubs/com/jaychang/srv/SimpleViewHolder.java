// Stand-in for jaychang SimpleRecyclerView's SimpleViewHolder: that library is not served by Maven
// Central in the version the code calls.
package com.jaychang.srv;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** The holder a SimpleCell binds; it remembers the cell bound to it. */
public class SimpleViewHolder extends RecyclerView.ViewHolder {
    SimpleCell boundCell;

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
