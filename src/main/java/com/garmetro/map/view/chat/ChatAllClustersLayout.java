/*
 * Shows the visible chat clusters from ChatManager's cluster config in a grid, sorted and bound
 * through a ChatClusterAdapter that holds the same list object. Construction loads and sorts the
 * list, sets up the grid and subscribes to three named EventPublisher events, and any of those
 * events calls reloadData, which refills the shared list in place and notifies the adapter. A tap
 * forwards the entity at that position to the public clusterClickListener. Detaching clears the
 * tap handler and unsubscribes, and only the constructors subscribe.
 */
package com.garmetro.map.view.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.garmetro.map.R;
import com.garmetro.map.adapter.chat.ChatClusterAdapter;
import com.garmetro.map.entity.chat.ChatClusterEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 全部星球
 */
public class ChatAllClustersLayout extends FrameLayout implements EventObserver {

    public interface ClusterClickListener {
        void onClusterItemClicked(ChatClusterEntity chatClusterEntity);
    }

    /**
     * The adapter wraps this exact instance, so it must be mutated in place (clear and addAll)
     * rather than reassigned, or the grid would keep showing the old list.
     */
    private List<ChatClusterEntity> clusters = new ArrayList<>();
    /**
     * May stay null; taps are then ignored.
     */
    public ClusterClickListener     clusterClickListener;
    private GridView                gridView;
    private ChatClusterAdapter      adapter;

    public ChatAllClustersLayout(Context context) {
        super(context);
        init();
    }

    public ChatAllClustersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatAllClustersLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.chat_all_layout, this);
        gridView = (GridView) findViewById(R.id.gridView);

        // Fills and sorts the list before the adapter is built, so the first layout already shows
        // sorted clusters.
        refreshClusterEntities();

        adapter = new ChatClusterAdapter(clusters);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (ChatAllClustersLayout.this.clusterClickListener != null) {
                    // The position indexes clusters directly, which matches the grid because the
                    // adapter wraps the same list.
                    ChatAllClustersLayout.this.clusterClickListener.onClusterItemClicked(ChatAllClustersLayout.this.clusters.get(position));
                }
            }
        });

        // These names must match those checked in onObserverEvent and removed in unsetAction.
        EventPublisher.addObserver(this, "ChatClusterConfigChanged");
        EventPublisher.addObserver(this, "ChatUserGroupChanged");
        EventPublisher.addObserver(this, "ChatGroupMemberCountChanged");

    }
    @Override
    public void onObserverEvent(String name, Object value) {
        // Any other event name is ignored.
        if(name.equals("ChatClusterConfigChanged") ||
            name.equals("ChatUserGroupChanged") ||
            name.equals("ChatGroupMemberCountChanged")) {
            reloadData();
        }
    }

    /**
     * Also callable from outside to re-read and re-sort the visible clusters.
     */
    public void reloadData() {
        refreshClusterEntities();
        adapter.notifyDataSetChanged();
    }


    private void refreshClusterEntities() {
        this.clusters.clear();

        // Only the visible clusters are taken from the config.
        this.clusters.addAll(ChatManager.getInstance().getChatClusterConfig().getVisibleChatClusters());

        sortChatCluster(this.clusters);
    }

    private void unsetAction() {
        this.gridView.setOnItemClickListener(null);

        EventPublisher.removeObserver(this, "ChatClusterConfigChanged");
        EventPublisher.removeObserver(this, "ChatUserGroupChanged");
        EventPublisher.removeObserver(this, "ChatGroupMemberCountChanged");
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unsubscribing here stops events from reloading a layout that is no longer on screen.
        unsetAction();
        super.onDetachedFromWindow();
    }

    /**
     * The order is: clusters not yet joined come before joined ones, then clusters containing the
     * current map city, then those containing its area, then ascending order. For example, an
     * unjoined cluster with no city match still comes before a joined cluster that matches the
     * city.
     */
    private void sortChatCluster(List<ChatClusterEntity> list) {
        Collections.sort(list, new Comparator<ChatClusterEntity>() {
            @Override
            public int compare(ChatClusterEntity entity1, ChatClusterEntity entity2) {
                if (isJoinedCluster(entity1) != isJoinedCluster(entity2)) {
                    // Returning 1 for the joined entity moves it after the unjoined one.
                    return isJoinedCluster(entity1) ? 1 : -1;
                }
                if (isCurrentCityInCluster(entity1) != isCurrentCityInCluster(entity2)) {
                    return isCurrentCityInCluster(entity1) ? -1 : 1;
                }
                if (isCurrentAreaInCluster(entity1) != isCurrentAreaInCluster(entity2)) {
                    return isCurrentAreaInCluster(entity1) ? -1 : 1;
                }
                // Ascending by order: orders 2 and 5 give -3, so the cluster with order 2 comes
                // first.
                return entity1.order - entity2.order;
            }
        });
    }

    private boolean isJoinedCluster(ChatClusterEntity entity) {
        return ChatManager.getInstance().isJoinedCluster(entity);
    }

    private boolean isCurrentAreaInCluster(ChatClusterEntity entity) {
        // Maps the current map-mode city code to an area code through AreasManager, then checks
        // whether this cluster's area codes include it.
        return entity.areacodes.contains(AreasManager.getAreaCode(MainMapStatusManager.getMapModeCityCode()));
    }

    private boolean isCurrentCityInCluster(ChatClusterEntity entity) {
        return entity.citycodes.contains(MainMapStatusManager.getMapModeCityCode());
    }
}
