package com.garmetro.map.adapter.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garmetro.map.R;
import com.garmetro.map.entity.chat.ChatClusterEntity;

import java.util.List;

/**
 * Cells of the "all clusters" grid: each cluster's picture, name and member count. It shows the
 * list it was given, so a caller refills that list and calls notifyDataSetChanged.
 */
public class ChatClusterAdapter extends BaseAdapter {

    private final List<ChatClusterEntity> clusters;

    public ChatClusterAdapter(List<ChatClusterEntity> clusters) {
        this.clusters = clusters;
    }

    @Override
    public int getCount() {
        return clusters.size();
    }

    @Override
    public Object getItem(int position) {
        return clusters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_chat_cluster, parent, false);
        ChatClusterEntity cluster = clusters.get(position);
        ((SimpleDraweeView) view.findViewById(R.id.clusterImage)).setImageURI(cluster.head_img);
        ((TextView) view.findViewById(R.id.clusterName)).setText(cluster.name);
        ((TextView) view.findViewById(R.id.clusterMemberCount)).setText(
                view.getResources().getString(R.string.chat_group_member_count, cluster.getTotalMembers()));
        return view;
    }
}
