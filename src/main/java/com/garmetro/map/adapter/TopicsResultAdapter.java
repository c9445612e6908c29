/*
 * Feeds a ListView of topic names, used both for search results and for search history,
 * highlighting the keyword and checking topics that are currently selected. Every data change
 * (addData, replaceAll, clearAllData, onSelectedTopicsChanged) goes through the overridden
 * notifyDataSetChanged, which both refreshes the list and tells the registered
 * DataChangeListener2. The keyword, history flag and selection are adapter-wide state that getView
 * reads for every row.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmetro.map.R;

import java.util.ArrayList;
import java.util.List;

public class TopicsResultAdapter extends BaseAdapter {

    static final class TopicViewHolder {
        TextView nameView;
        TextView checkView;
        ImageView iconView;
        View lineView;

        public TopicViewHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.tvTopicName);
            this.checkView = (TextView) view.findViewById(R.id.checkIcon);
            this.iconView = (ImageView) view.findViewById(R.id.icon);
            this.lineView = view.findViewById(R.id.line);
        }
    }

    // region listener
    public interface DataChangeListener2 {
        void onSetDataChanged();
    }
    // endregion

    private ArrayList<String> items = new ArrayList<>();
    private String keyword = "";
    private LayoutInflater inflater;
    private boolean isHistory;
    private List<String> selectedTopics;
    private DataChangeListener2 listener;

    public TopicsResultAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        selectedTopics = new ArrayList<>(0);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopicViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_topic_result_list, null);
            viewHolder = new TopicViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TopicViewHolder) convertView.getTag();
        }

        // Hidden first because cells are recycled; it is shown again below only for a non-empty
        // name that is in a non-empty selection.
        viewHolder.checkView.setVisibility(View.GONE);
        // update topic name
        String name = items.get(position);
        if (TextUtils.isEmpty(name)) {
            viewHolder.nameView.setText("");
        } else {
            SpannableStringBuilder sp = new SpannableStringBuilder(name);
            if (!TextUtils.isEmpty(keyword)) {
                // Only the first occurrence of the keyword is coloured; e.g. name "cafe cafe" with
                // keyword "cafe" colours indices 0 to 4.
                if (name.contains(keyword)) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(viewHolder.nameView.getContext().getResources().getColor(R.color.moonstone_blue));
                    int start = name.indexOf(keyword);
                    int end = start + keyword.length();
                    sp.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            viewHolder.nameView.setText(sp);
            if (!this.selectedTopics.isEmpty()) {
                viewHolder.checkView.setVisibility(this.selectedTopics.contains(name) ? View.VISIBLE : View.GONE);
            }
        }

        viewHolder.iconView.setImageResource(
            isHistory ? R.drawable.topic_cell_history_icon : R.drawable.topic_cell_icon
        );

        // In history mode the divider is dropped under the last row only; in result mode every
        // row, including the last, keeps it.
        viewHolder.lineView.setVisibility(isHistory && (position >= items.size() - 1) ? View.GONE : View.VISIBLE);

        return convertView;
    }

    /**
     * update data
     */
    public void addData(List<String> data, String keyword, boolean isHistory) {
        this.isHistory = isHistory; // 是否为搜索历史记录
        this.keyword = keyword;
        items.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * reset data
     */
    public void replaceAll(List<String> data, String keyword, boolean isHistory) {
        items.clear();
        this.keyword = keyword;
        this.isHistory = isHistory;
        items.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * release all data
     */
    public void clearAllData() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (listener != null)
            listener.onSetDataChanged();
    }

    // region data change listener
    public void setEventListener(DataChangeListener2 listener) {
        this.listener = listener;
    }
    // endregion

    // region get data
    /**
     * get list data
     */
    public List<String> getData() {
        // Returns a copy, so callers can change the result without altering the rows shown.
        return new ArrayList<>(items);
    }
    // endregion

    public void onSelectedTopicsChanged(List<String> selectedTopics) {
        // A null argument becomes an empty list. A non-null one is kept by reference, so later
        // changes to it affect the check marks on the next redraw.
        this.selectedTopics = selectedTopics == null ? new ArrayList<>(0) : selectedTopics;
        notifyDataSetChanged();
    }
}
