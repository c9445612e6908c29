/*
 * Binds post entities into equal-width cells of a staggered grid and keeps them in step with
 * app-wide post events. The constructor subscribes to the event publisher for two event names and
 * clear() unsubscribes, so owners call clear() when the list is discarded. Each bind sizes the
 * cell to itemWidth and hands the post, its position and that width to the cell view.
 */
package com.garmetro.map.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.post.PostSurfListCell;

import java.util.ArrayList;

public class SurfPostListAdapter extends BaseQuickAdapter<PostEntity, SurfPostListAdapter.ViewHolder> implements EventObserver {
    private PostSurfListCell.SurfActionListener listener;
    /**
     * Half the screen width minus dip2px(11). With a 1080-px screen and dip2px(11) giving 33, each
     * cell is 540 - 33 = 507 px.
     */
    private int itemWidth = CKUtil.getScreenWidth(CKMapApplication.getContext()) / 2 - CKUtil.dip2px(11.0f);

    public SurfPostListAdapter(PostSurfListCell.SurfActionListener listener) {
        super(R.layout.cell_surf_post_list, new ArrayList<>());
        this.listener = listener;
        EventPublisher.addObserver(this, "PostLickStatusChanged");
        EventPublisher.addObserver(this, "PostDataChanged");
    }

    private void bindItem(ViewHolder holder, PostEntity item) {
        ViewGroup.LayoutParams layoutParams = holder.itemRoot.getLayoutParams();
        ((StaggeredGridLayoutManager.LayoutParams) layoutParams).width = this.itemWidth;
        holder.itemRoot.setLayoutParams(layoutParams);
        holder.cellView.refreshView(item, getData().indexOf(item), this.itemWidth, listener);
    }

    public boolean isEmpty() {
        return this.getData().isEmpty();
    }

    public void clear() {
        EventPublisher.removeObserver(this);
    }

    @Override
    public void convert(ViewHolder helper, PostEntity item) {
        ViewGroup.LayoutParams layoutParams = helper.itemRoot.getLayoutParams();
        ((StaggeredGridLayoutManager.LayoutParams) layoutParams).width = this.itemWidth;
        helper.itemRoot.setLayoutParams(layoutParams);
        helper.cellView.refreshView(item, getData().indexOf(item), this.itemWidth, listener);
    }

    @Override
    public void onObserverEvent(String eventName, Object data) {
        switch (eventName) {
            case "PostLickStatusChanged": {
                this.notifyDataSetChanged();
                break;
            }
            case "PostDataChanged": {
                PostEntity targetData = (PostEntity) data;
                for (PostEntity p : getData()) {
                    if (p.equals(targetData)) {
                        p.overwriteAttributes(targetData);
                    }
                }
            }
            break;
        }
    }

    /**
     * Holds the row root, whose layout params receive the cell width, and the cell view that draws
     * the post.
     */
    public class ViewHolder extends BaseViewHolder {
        private PostSurfListCell cellView;
        private View itemRoot;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemRoot = itemView;
            cellView = (PostSurfListCell) itemView.findViewById(R.id.postSurfListCellView);
        }
    }
}
