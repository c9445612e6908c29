/*
 * Shows a vertical list of photo albums, one row each with a cover thumbnail, the name, the number
 * of local assets and a badge counting the selected assets. Tapping a row hands that album to the
 * AlbumClickListener. Content comes only from replaceData, which swaps the whole list in the
 * adapter.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.entity.posts.AlbumEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.List;

public class ImageAlbumView extends FrameLayout {
    public interface AlbumClickListener {
        void onAlbumItemClicked(AlbumEntity album);
    }

    private AlbumClickListener listener;
    private AlbumAdapter albumAdapter;

    public ImageAlbumView(Context context) {
        this(context, null);
    }

    public ImageAlbumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageAlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_image_album_view, this);
        initView();
        setAction();
    }

    private void initView() {
        SimpleRecyclerView listView = findViewById(R.id.listView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        // Nested scrolling is turned off, so the list does not take part in nested scrolling with
        // a scrolling parent.
        listView.setNestedScrollingEnabled(false);
        albumAdapter = new AlbumAdapter();
        listView.setAdapter(albumAdapter);
    }

    private void setAction() {
        albumAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Taps are dropped while no listener is set; otherwise the item at the tapped
                // position is cast back to AlbumEntity.
                if (listener == null) return;
                listener.onAlbumItemClicked((AlbumEntity) adapter.getItem(position));
            }
        });
    }

    public void replaceData(List<AlbumEntity> albumList) {
        albumAdapter.replaceData(albumList);
    }

    public void setEventListener(AlbumClickListener listener) {
        this.listener = listener;
    }

    /**
     * Rows use the cell_image_album layout and are held in AlbumViewHolder, whose fields convert
     * fills.
     */
    static final class AlbumAdapter extends BaseQuickAdapter<AlbumEntity, AlbumAdapter.AlbumViewHolder> {
        AlbumAdapter() {
            super(R.layout.cell_image_album);
        }

        @Override
        public final void convert(AlbumViewHolder helper, AlbumEntity item) {
            int cellEdge = CKUtil.dip2px(80);
            FrescoManager.setImageUri(helper.imageView, "file://" + item.image, cellEdge, cellEdge, null);
            helper.titleView.setText(item.name);
            // The count is the size of the album's local asset list, followed by a unit suffix.
            helper.numView.setText(item.localAssets.size() + "张");
            // Rows are reused, so both branches set the badge visibility: a count of zero or less
            // hides it, and any positive count shows it with the number.
            if (!(item.selectedAssetsCount > 0)) {
                helper.selectedCountView.setVisibility(View.GONE);
                return;
            }

            helper.selectedCountView.setText(String.valueOf(item.selectedAssetsCount));
            helper.selectedCountView.setVisibility(View.VISIBLE);
        }

        private static void bindAlbum(AlbumViewHolder helper, AlbumEntity item) {
            int cellEdge = CKUtil.dip2px(80);
            FrescoManager.setImageUri(helper.imageView, "file://" + item.image, cellEdge, cellEdge, null);
            helper.titleView.setText(item.name);
            helper.numView.setText(item.localAssets.size() + "张");
            if (!(item.selectedAssetsCount > 0)) {
                helper.selectedCountView.setVisibility(View.GONE);
                return;
            }

            helper.selectedCountView.setText(String.valueOf(item.selectedAssetsCount));
            helper.selectedCountView.setVisibility(View.VISIBLE);
        }

        /**
         * Looks up each child view once per row view, so convert does not search the row again on
         * each bind.
         */
        static final class AlbumViewHolder extends BaseViewHolder {

            public SimpleDraweeView imageView;
            TextView titleView;
            TextView numView;
            TextView selectedCountView;

            public AlbumViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.ivImage);
                imageView = view.findViewById(R.id.ivImage);
                titleView = view.findViewById(R.id.tvTitle);
                numView = view.findViewById(R.id.tvNum);
                selectedCountView = view.findViewById(R.id.selectAssetsCount);
            }
        }
    }
}
