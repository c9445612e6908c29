/*
 * A horizontally paging image viewer: a SimpleRecyclerView with a PagerSnapHelper shows one
 * ZoomableImageView per item. The adapter binds each item according to a single Type set along
 * with the data, reading a local file path, a draft asset's local path or a remote asset URL. The
 * view registers itself as every cell's ZoomEventListener and relays swipe, click and alpha events
 * to an optional ImageListEventListener. When scrolling settles, the first visible position
 * becomes the current selection and is reported together with its item. setData sets the type
 * before the items, because cells are left unbound while no type is set.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.entity.posts.AlbumEntity;
import com.garmetro.map.entity.posts.AssetBaseEntity;
import com.garmetro.map.entity.posts.AssetEntity;
import com.garmetro.map.entity.posts.DraftAssetEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.ZoomableImageView;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.List;

public class ZoomableImageHorizontalListView<T> extends FrameLayout implements ZoomableImageView.ZoomEventListener {

    static final class ZoomableImageViewHolder extends BaseViewHolder {
        private ZoomableImageView imageView;

        public ZoomableImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.zoomableImageView);
        }
    }

    public static class ZoomableImageListAdapter extends BaseQuickAdapter<Object, ZoomableImageViewHolder> {

        public enum Type {
            LOCAL_IMAGE_PATH,
            DRAFT_ASSET,
            ASSET,
        }

        /**
         * A single listener shared by every bound cell; the outer view passes itself here.
         */
        private ZoomableImageView.ZoomEventListener eventListener;
        /**
         * One type covers the whole list and decides which cast bindImage applies. A list that
         * mixes item classes fails the cast for DRAFT_ASSET and ASSET, while for LOCAL_IMAGE_PATH
         * the failure is caught and logged.
         */
        private Type type;
        public ZoomableImageListAdapter(ZoomableImageView.ZoomEventListener eventListener) {
            super(R.layout.cell_zoomable_horizontal_list_item);
            this.eventListener = eventListener;
        }

        @Override
        public void convert(ZoomableImageViewHolder helper, Object item) {
            bindImage(helper, item);
        }

        private void bindImage(ZoomableImageViewHolder holder, Object item) {
            // Without a type the cell is left unbound, with no listener and no image.
            if (type == null) {
                return;
            }
            holder.imageView.setEventListener(eventListener);
            String smallUrl = null;
            String largeUrl = null;
            int imageHeight = 0;
            int imageWidth = 0;
            // The cast requires the image view's parent in the cell layout to be a RelativeLayout.
            // Each cell is made as wide as the screen and as tall as its parent, so the snap
            // helper pages exactly one image per screen.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            final int width = CKUtil.getScreenWidth(holder.imageView.getContext());
            lp.width = width;
            if (type == Type.LOCAL_IMAGE_PATH) {
                // Local files report their size through the EXIF image length and width tags, and
                // a missing tag yields 0. Any exception, such as an unreadable file or a wrong
                // item class, is logged and leaves both URLs null.
                try {
                    AlbumEntity.LocalAssetEntity entity = (AlbumEntity.LocalAssetEntity) item;
                    ExifInterface exifInterface = new ExifInterface(entity.assetFilePath);
                    imageHeight = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                    imageWidth = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                    final String url = "file://" + entity.assetFilePath;
                    largeUrl = url;
                    smallUrl = url;
                } catch (Exception e) {
                    CKUtil.logExceptionStacktrace("ZoomableImageHorizontalListView", e);
                }
            } else if (type == Type.DRAFT_ASSET) {
                DraftAssetEntity entity = (DraftAssetEntity) item;
                // Draft and remote assets get a URL only when their type is image; for any other
                // type null URLs are passed on.
                if (AssetBaseEntity.Type.IMAGE.getValue().equals(entity.type)) {
                    final String url = "file://" + entity.asset_local_path;
                    largeUrl = url;
                    smallUrl = url;
                }
            } else if (type == Type.ASSET) {
                AssetEntity entity = (AssetEntity) item;
                if (AssetBaseEntity.Type.IMAGE.getValue().equals(entity.type)) {
                    final String url = entity.oss_url;
                    largeUrl = url;
                    smallUrl = url;
                }
                // Remote dimensions are copied even for non-image assets, whereas draft assets
                // keep 0x0 and so fall back to a ratio of 1.0.
                imageWidth = entity.width;
                imageHeight = entity.height;
            }
            // Width over height, or 1.0 when either side is unknown: a 1200x800 image gives 1.5.
            // The same URL serves as both the small and the large source.
            double smallRadio = (imageWidth == 0 || imageHeight == 0) ? 1.0 : imageWidth * 1.0 / imageHeight;
            holder.imageView.setImageUrl(smallUrl, largeUrl, smallRadio);
        }

        public void setType(Type type) {
            this.type = type;
        }
    }

    /**
     * Receives selection changes from this view and the zoom events relayed from the cells.
     */
    public interface ImageListEventListener {
        void onSelectedChanged(int position, Object item);

        void onSwipeRelease(float alpha);

        void onZoomableDraweeViewClicked();

        void onAlphaChanged(float alpha);
    }

    private SimpleRecyclerView recyclerView;

    private ZoomableImageListAdapter adapter;

    /**
     * Starts at a negative value that no adapter position can equal, so the first animated
     * selection of any valid position always scrolls.
     */
    private int currentPosition = -1000;

    private ImageListEventListener eventListener;

    public ZoomableImageHorizontalListView(@NonNull Context context) {
        this(context, null);
    }

    public ZoomableImageHorizontalListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableImageHorizontalListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this view before initView, because initView looks up the
        // recycler view inside it.
        inflate(context, R.layout.view_zoomable_horizontal_list_view, this);

        initView();
        setAction();
    }

    private void initView() {
        recyclerView = findViewById(R.id.recyclerView);
        // SnapHelper.attachToRecyclerView throws if an OnFlingListener is already set, so any
        // existing one is cleared first.
        recyclerView.setOnFlingListener(null);
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
        // Passing this view as the zoom listener routes every cell's events back here for
        // forwarding.
        adapter = new ZoomableImageListAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void setAction() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a settled scroll updates the selection; after snapping, the first visible
                // item is the one filling the page.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                final LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                if (layoutManager == null) {
                    return;
                }
                final int position = layoutManager.findFirstVisibleItemPosition();
                // findFirstVisibleItemPosition returns a negative NO_POSITION when nothing is laid
                // out, for example with an empty list.
                if (position < 0) {
                    return;
                }
                setCurrentSelectedPosition(position, false);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Negative positions are ignored. The animated flag only decides whether to jump with
     * scrollToPosition, and only when the position differs. The listener is notified on every
     * accepted call, even when the position has not changed, so each idle scroll reports again.
     */
    public void setCurrentSelectedPosition(int position, boolean animated) {
        if (position < 0) {
            return;
        }
        if (animated && currentPosition != position) {
            recyclerView.scrollToPosition(position);
        }
        currentPosition = position;
        if (eventListener != null) {
            eventListener.onSelectedChanged(currentPosition, adapter.getItem(currentPosition));
        }
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setEventListener(ImageListEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * The type is set before replaceData so that binding started by the new data uses the right
     * cast. Because animated is true, the second scroll inside setCurrentSelectedPosition happens
     * only if currentPos differs from the previous selection.
     */
    public void setData(ZoomableImageListAdapter.Type type, List<T> data, int currentPos) {
        adapter.setType(type);
        adapter.replaceData(data);
        recyclerView.scrollToPosition(currentPos);
        setCurrentSelectedPosition(currentPos, true);
    }

    /**
     * Removes the item and then redraws the whole list; currentPosition keeps its old value and no
     * selection callback is sent.
     */
    public void removeItem(int position) {
        adapter.remove(position);
        adapter.notifyDataSetChanged();

    }

    /**
     * Adds the view as a later FrameLayout child, so it is drawn above the list. A null view is
     * ignored.
     */
    public void setForegroundView(View view) {
        if (view == null) {
            return;
        }
        addView(view);
    }

    /**
     * This callback and the two below forward cell zoom events only when an outer listener is set;
     * otherwise they are dropped.
     */
    @Override
    public void onSwipeRelease(float alpha) {
        if (eventListener != null) {
            eventListener.onSwipeRelease(alpha);
        }
    }

    @Override
    public void onZoomableDraweeViewClicked() {
        if (eventListener != null) {
            eventListener.onZoomableDraweeViewClicked();
        }
    }

    @Override
    public void onAlphaChanged(float alpha) {
        if (eventListener != null) {
            eventListener.onAlphaChanged(alpha);
        }
    }
}
