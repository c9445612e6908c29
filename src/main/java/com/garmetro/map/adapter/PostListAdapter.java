/*
 * Holds posts shown as `PostSingleRowListCellView` rows, passing each row its position, the total
 * count and the shared action listener. The constructor registers with `EventPublisher` for
 * "PostDataChanged", and `clear()` is the only code here that unregisters, so the owner must call
 * it when done. On that event, every shown post equal to the event's post takes its attributes in
 * place.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garmetro.map.R;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.post.PostSingleRowListCellView;

import java.util.ArrayList;
import java.util.List;

public final class PostListAdapter extends BaseAdapter implements EventObserver {
    private PostSingleRowListCellView.CellActionListener cellListener;
    private LayoutInflater inflater;
    private ArrayList<PostEntity> posts;

    public final void addCell(final PostEntity post) {
        this.posts.add(post);
        this.notifyDataSetChanged();
    }

    public final void addData(final List<PostEntity> list) {
        // A null list is ignored instead of throwing.
        if (list == null) {
            return;
        }
        this.posts.addAll(list);
        this.notifyDataSetChanged();
    }

    public final void clearAllData() {
        this.posts.clear();
        this.notifyDataSetChanged();
    }

    public final List<PostEntity> getData() {
        return new ArrayList<PostEntity>(this.posts);
    }

    @Override
    public final int getCount() {
        return this.posts.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.posts.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        PostViewHolder postViewHolder;
        if (view == null) {
            // Uses the inflater built from the constructor's context, with no parent.
            view = this.inflater.inflate(R.layout.cell_post_single_row_list, null);
            postViewHolder = new PostViewHolder(view);
            view.setTag(postViewHolder);
        } else {
            postViewHolder = (PostViewHolder)view.getTag();
        }
        // The cell also receives the index and total count along with the listener, so it can
        // render according to its place in the list.
        postViewHolder.cellView.refreshView((PostEntity)this.getItem(position), position, this.getCount(), this.cellListener);
        return view;
    }

    @Override
    public final void onObserverEvent(final String eventName, final Object data) {
        if (!"PostDataChanged".equals(eventName)) {
            return;
        }
        // Event data that is not a `PostEntity` is ignored.
        if (data instanceof PostEntity) {
            final PostEntity postEntity = (PostEntity)data;
            // This loops over a copy of the list, but the copy holds the same post objects, so
            // `overwriteAttributes` changes the posts shown. There is no notify here, so changed
            // rows appear on the next redraw.
            for (final PostEntity shownPost : this.getData()) {
                if (shownPost.equals(postEntity)) {
                    shownPost.overwriteAttributes(postEntity);
                }
            }
        }
    }

    public final void removeCell(final int index) {
        // An index at or past the end is ignored instead of throwing.
        if (index >= this.posts.size()) {
            return;
        }
        this.posts.remove(index);
        this.notifyDataSetChanged();
    }

    public PostListAdapter(final Context context, final PostSingleRowListCellView.CellActionListener cellListener) {
        this.inflater = LayoutInflater.from(context);
        this.posts = new ArrayList<PostEntity>();
        this.cellListener = cellListener;
        // Registration happens on construction and stays until `clear()` is called.
        EventPublisher.addObserver(this, "PostDataChanged");
    }

    public final void clear() {
        EventPublisher.removeObserver(this);
    }

    public static final class PostViewHolder {
        PostSingleRowListCellView cellView;

        public PostViewHolder(View view) {
            cellView = view.findViewById(R.id.postSingleRowListCellView);
        }
    }
}
