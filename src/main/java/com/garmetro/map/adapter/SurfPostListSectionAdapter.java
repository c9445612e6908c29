/*
 * Renders a sectioned post grid: header entries span the row and post entries fill half of it,
 * with every row sized through StaggeredGridLayoutManager params. A FeatureEntity stored alongside
 * the data supplies the header title and is passed to every post cell. The replaceData and addData
 * overloads set it together with the data, while the plain addData overrides pass null, which
 * clears it. Headers fit their title container in a one-shot layout callback once the text has
 * been measured, and the adapter listens for post events from construction until clear() is
 * called.
 */
package com.garmetro.map.adapter;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.PostSectionEntity;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.post.PostSurfListSectionCellView;

import java.util.ArrayList;
import java.util.Collection;

public class SurfPostListSectionAdapter extends BaseSectionQuickAdapter<PostSectionEntity, SurfPostListSectionAdapter.ViewHolder> implements EventObserver {
    /**
     * Forwarded to each post cell to handle user actions.
     */
    private PostSurfListSectionCellView.PostSectionActionListener listener;
    /**
     * Supplies the header title and is passed to the cells. When null, the header title is empty.
     */
    private FeatureEntity feature;
    /**
     * Full screen width minus dip2px(11) on each side, for example 1080 - 2 × 33 = 1014 px.
     */
    private int headerWidth = CKUtil.getScreenWidth(CKMapApplication.getContext()) - CKUtil.dip2px(11.0f) * 2;
    /**
     * Half the screen minus dip2px(11), for example 540 - 33 = 507 px, so two post cells share a
     * row.
     */
    private int cellWidth = CKUtil.getScreenWidth(CKMapApplication.getContext()) / 2 - CKUtil.dip2px(11.0f);

    public SurfPostListSectionAdapter(PostSurfListSectionCellView.PostSectionActionListener listener) {
        super(R.layout.cell_surf_post_list_section, R.layout.cell_surf_post_header_item, new ArrayList<>());
        this.listener = listener;
        EventPublisher.addObserver(this, "PostLickStatusChanged");
        EventPublisher.addObserver(this, "PostDataChanged");
    }

    private void bindCell(ViewHolder holder, PostSectionEntity item) {
        ViewGroup.LayoutParams layoutParams = holder.itemRoot.getLayoutParams();
        ((StaggeredGridLayoutManager.LayoutParams) layoutParams).width = cellWidth;
        holder.itemRoot.setLayoutParams(layoutParams);
        holder.cellView.refreshView(item, this.feature, getData().indexOf(new PostSectionEntity(item.t)), this.cellWidth, listener);
    }

    private void bindHeader(ViewHolder holder) {
        ViewGroup.LayoutParams layoutParams = holder.itemRoot.getLayoutParams();
        ((StaggeredGridLayoutManager.LayoutParams) layoutParams).width = headerWidth;
        holder.itemRoot.setLayoutParams(layoutParams);
        final ViewGroup.LayoutParams containerLayoutParams = holder.contentContainer.getLayoutParams();
        final ViewHolder vh = holder;
        vh.headerText.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Fit the container to the title text, capped at 70% of the screen width
                        Resources res = vh.contentContainer.getResources();
                        int maxContainerWidth = (int) (CKUtil.getScreenWidth(CKMapApplication.getContext()) * 0.7);
                        int contentTextWidth = CKUtil.getTextViewWidth(vh.headerText);
                        int tagTextWidth = res.getDimensionPixelSize(R.dimen.surf_post_section_header_tag_width);
                        int tagLeftPadding = res.getDimensionPixelSize(R.dimen.surf_post_section_header_padding);
                        int layoutWidth = contentTextWidth + tagTextWidth + tagLeftPadding * 2;
                        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) vh.contentContainer.getLayoutParams();
                        containerLayoutParams.width = layoutWidth < maxContainerWidth ? layoutWidth : maxContainerWidth;
                        vh.contentContainer.setLayoutParams(containerLayoutParams);
                        LinearLayout.LayoutParams contentTextLayoutParams = (LinearLayout.LayoutParams) vh.headerText.getLayoutParams();
                        contentTextLayoutParams.width = containerLayoutParams.width - tagTextWidth - tagLeftPadding * 2;
                        vh.headerText.setLayoutParams(contentTextLayoutParams);
                        vh.headerText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        vh.headerText.setText(this.feature == null ? "" : this.feature.properties.title);
        vh.headerText.requestLayout();
    }

    public boolean isEmpty() {
        return this.getData().isEmpty();
    }

    /**
     * Stores the feature before the data so that rows bound after this call use the new title.
     */
    public void replaceData(Collection<? extends PostSectionEntity> data, FeatureEntity feature) {
        this.feature = feature;
        super.replaceData(data);
    }

    /**
     * Appends data and replaces the feature. The new feature applies to every header and cell
     * bound afterwards, including rows that already existed.
     */
    public void addData(Collection<? extends PostSectionEntity> data, FeatureEntity feature) {
        this.feature = feature;
        super.addData(data);
    }

    public void addData(int position, Collection<? extends PostSectionEntity> data, FeatureEntity feature) {
        this.feature = feature;
        super.addData(position, data);
    }

    /**
     * Routes the untyped override through the feature-aware overload with null. Appending this way
     * clears the feature, so headers bound later show an empty title.
     */
    @Override
    public void addData(int position, Collection newData) {
        this.addData(position, newData, null);
    }

    @Override
    public void addData(Collection newData) {
        this.addData(newData, null);
    }

    @Override
    public void onObserverEvent(String eventName, Object data) {
        switch (eventName) {
            case "PostLickStatusChanged": {
                this.notifyDataSetChanged();
                break;
            }
            case "PostDataChanged": {
                PostEntity targetData = (PostEntity)data;
                for (PostSectionEntity m : getData()) {
                    if (targetData.equals(m.t)) {
                        m.t.overwriteAttributes(targetData);
                    }
                }
            }
            break;
        }
    }

    /**
     * Unsubscribes from both post events; call this when the adapter is discarded.
     */
    public void clear() {
        EventPublisher.removeObserver(this);
    }

    @Override
    public void convert(ViewHolder helper, PostSectionEntity item) {
        ViewGroup.LayoutParams layoutParams = helper.itemRoot.getLayoutParams();
        ((StaggeredGridLayoutManager.LayoutParams) layoutParams).width = cellWidth;
        helper.itemRoot.setLayoutParams(layoutParams);
        helper.cellView.refreshView(item, this.feature, getData().indexOf(new PostSectionEntity(item.t)), this.cellWidth, listener);
    }

    @Override
    public void convertHead(ViewHolder helper, final PostSectionEntity item) {
        ViewGroup.LayoutParams layoutParams = helper.itemRoot.getLayoutParams();
        ((StaggeredGridLayoutManager.LayoutParams) layoutParams).width = headerWidth;
        helper.itemRoot.setLayoutParams(layoutParams);
        final ViewGroup.LayoutParams containerLayoutParams = helper.contentContainer.getLayoutParams();
        final ViewHolder vh = helper;
        vh.headerText.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Fit the container to the title text, capped at 70% of the screen width
                        Resources res = vh.contentContainer.getResources();
                        int maxContainerWidth = (int) (CKUtil.getScreenWidth(CKMapApplication.getContext()) * 0.7);
                        int contentTextWidth = CKUtil.getTextViewWidth(vh.headerText);
                        int tagTextWidth = res.getDimensionPixelSize(R.dimen.surf_post_section_header_tag_width);
                        int tagLeftPadding = res.getDimensionPixelSize(R.dimen.surf_post_section_header_padding);
                        // The needed width is the title plus the tag plus padding on both sides,
                        // capped at 70% of the screen. On a 1080-px screen the cap is 756; a
                        // 600-px title with a 120-px tag and 24-px padding needs 768, so it is
                        // capped to 756.
                        int layoutWidth = contentTextWidth + tagTextWidth + tagLeftPadding * 2;
                        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) vh.contentContainer.getLayoutParams();
                        containerLayoutParams.width = layoutWidth < maxContainerWidth ? layoutWidth : maxContainerWidth;
                        vh.contentContainer.setLayoutParams(containerLayoutParams);
                        LinearLayout.LayoutParams contentTextLayoutParams = (LinearLayout.LayoutParams) vh.headerText.getLayoutParams();
                        // The title gets whatever the capped container leaves after the tag and
                        // both paddings: 756 - 120 - 48 = 588 in the example, so a long title is
                        // narrowed to fit beside the tag.
                        contentTextLayoutParams.width = containerLayoutParams.width - tagTextWidth - tagLeftPadding * 2;
                        vh.headerText.setLayoutParams(contentTextLayoutParams);
                        // Removing the listener makes the sizing run once per bind; otherwise
                        // every later layout pass would resize the header again.
                        vh.headerText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        // A null feature leaves the title empty.
        vh.headerText.setText(this.feature == null ? "" : this.feature.properties.title);
        vh.headerText.requestLayout();
    }

    /**
     * One holder type serves both the post and header layouts. Post binding uses cellView, and
     * header binding uses headerText and contentContainer.
     */
    public class ViewHolder extends BaseViewHolder {
        private PostSurfListSectionCellView cellView;
        private View itemRoot;
        TextView headerText;
        View contentContainer;

        public ViewHolder(View view) {
            super(view);
            this.itemRoot = view;
            cellView = (PostSurfListSectionCellView) view.findViewById(R.id.postSurfListSectionCellView);
            headerText = (TextView) view.findViewById(R.id.tvHeaderName);
            contentContainer = view.findViewById(R.id.contentContainer);
        }
    }
}
