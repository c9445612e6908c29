// Stand-in for jaychang SimpleRecyclerView's SimpleCell: that library is not served by Maven
// Central in the version the code calls.
package com.jaychang.srv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** One row of a SimpleRecyclerView: an item, the layout it shows in and how it binds. */
public abstract class SimpleCell<T, VH extends SimpleViewHolder> {

    public interface OnCellClickListener<T> {
        void onCellClicked(T item);
    }

    public interface OnCellClickListener2<CELL, VH, T> {
        void onCellClicked(CELL cell, VH viewHolder, T item);
    }

    private T item;
    private OnCellClickListener<T> onCellClickListener;
    private OnCellClickListener2 onCellClickListener2;

    public SimpleCell(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;
    }

    public void setOnCellClickListener(OnCellClickListener<T> onCellClickListener) {
        this.onCellClickListener = onCellClickListener;
    }

    public <CELL extends SimpleCell> void setOnCellClickListener2(OnCellClickListener2<CELL, VH, T> onCellClickListener2) {
        this.onCellClickListener2 = onCellClickListener2;
    }

    OnCellClickListener<T> getOnCellClickListener() {
        return onCellClickListener;
    }

    OnCellClickListener2 getOnCellClickListener2() {
        return onCellClickListener2;
    }

    protected abstract int getLayoutRes();

    protected abstract VH onCreateViewHolder(ViewGroup parent, View cellView);

    protected abstract void onBindViewHolder(VH holder, int position, Context context, Object payload);

    protected long getItemId() {
        return item == null ? 0 : item.hashCode();
    }

    protected void onUnbindViewHolder(VH holder) {
    }

    public int getSpanSize() {
        return 1;
    }
}
