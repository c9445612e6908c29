package com.garmetro.map.adapter.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garmetro.map.R;
import com.garmetro.map.entity.chat.ChatGroupEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of a cluster's group grid: each group's thumbnail, name and member count.
 */
public class ChatGroupAdapter extends BaseAdapter {

    private List<ChatGroupEntity> groups;

    public ChatGroupAdapter(List<ChatGroupEntity> groups) {
        this.groups = groups == null ? new ArrayList<ChatGroupEntity>() : groups;
    }

    /** Shows the given groups instead. */
    public void refreshData(List<ChatGroupEntity> groups) {
        this.groups = groups == null ? new ArrayList<ChatGroupEntity>() : groups;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_group, parent, false);
        ChatGroupEntity group = groups.get(position);
        ((SimpleDraweeView) view.findViewById(R.id.groupImage)).setImageURI(group.thumbnail);
        ((TextView) view.findViewById(R.id.groupName)).setText(group.group_name);
        ((TextView) view.findViewById(R.id.groupMemberCount)).setText(
                view.getResources().getString(R.string.chat_group_member_count, group.member_count));
        return view;
    }
}
