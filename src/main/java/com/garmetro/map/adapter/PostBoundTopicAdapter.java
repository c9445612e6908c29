/*
 * Binds topic strings into rows that show the topic after a "# " prefix, each with a delete icon.
 * A tap on the icon passes that row's topic to the TopicEventListener registered through
 * setEventListener; with no listener the tap does nothing.
 */
package com.garmetro.map.adapter;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;

public class PostBoundTopicAdapter extends BaseQuickAdapter {
    /**
     * May be null. It is checked at tap time, so a listener set after binding still receives taps.
     */
    TopicEventListener eventListener;

    public PostBoundTopicAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    public void convert(BaseViewHolder baseViewHolder, Object item) {
        // When a plain BaseViewHolder is supplied, a ViewHolder is built from its itemView for
        // this bind.
        ViewHolder holder = baseViewHolder instanceof ViewHolder
                ? (ViewHolder) baseViewHolder : new ViewHolder(baseViewHolder.itemView);
        final String topic = (String) item;
        holder.nameView.setText("# " + topic);
        // A new listener is set on every bind, so it captures the topic of the row's current item
        // rather than an item the view showed before.
        holder.deleteIcon.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (eventListener != null) {
                    eventListener.onDeleteTopicBtnClicked(topic);
                }
            }
        });
    }

    public static class ViewHolder extends BaseViewHolder {
        public TextView nameView;
        public TextAwesome deleteIcon;

        public ViewHolder(View view) {
            super(view);
            deleteIcon = (TextAwesome) view.findViewById(R.id.taDelete);
            nameView = (TextView) view.findViewById(R.id.tvTopicName);
        }
    }

    public interface TopicEventListener {
        void onDeleteTopicBtnClicked(String topic);
    }

    private void bindTopic(final ViewHolder holder, final String topic) {
        holder.nameView.setText("# " + topic);
        holder.deleteIcon.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (eventListener != null) {
                    eventListener.onDeleteTopicBtnClicked(topic);
                }
            }
        });
    }

    public void setEventListener(TopicEventListener listener) {
        this.eventListener = listener;
    }
}
