/*
 * Binds topic strings as plain text into rows of the layout passed in, with no prefix and no click
 * handling.
 */
package com.garmetro.map.adapter;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;

public class PostListTopicAdapter extends BaseQuickAdapter {
    public PostListTopicAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void convert(BaseViewHolder baseViewHolder, Object item) {
        ViewHolder holder = (ViewHolder) baseViewHolder;
        final String topic = (String) item;
        holder.nameView.setText(topic);
    }

    public static class ViewHolder extends BaseViewHolder {
        public TextView nameView;

        public ViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.tvTopicName);
        }
    }

    private static void bindTopic(ViewHolder holder, String topic) {
        holder.nameView.setText(topic);
    }
}
