/*
 * Builds a map marker panel that pages horizontally through a list of products, with a tab
 * indicator shown only when there is more than one product. The constructor inflates the layout
 * and creates an IndicatorViewPager that links the indicator, the pager and the nested
 * ProductMarkerAdapter. Each non-empty list replaces that adapter, resizes the panel and shows the
 * first product. A click on a page goes from the adapter's listener to the wrapper built in
 * initAdapter, which forwards it to the listener set on this view, if any.
 */
package com.garmetro.map.mapbox.marker.poi;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.view.CustomViewPager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.shizhefei.view.indicator.FixedIndicatorView;
import com.shizhefei.view.indicator.IndicatorViewPager;

import java.util.ArrayList;
import java.util.List;

public class PoiProductMarkerView extends LinearLayout {

    private CustomViewPager                     viewPager;
    private FixedIndicatorView                  indicator;
    private IndicatorViewPager                  indicatorPresenter;
    private ProductMarkerAdapter                adapter;
    /**
     * This is read at click time, so setting it after the list has been shown still takes effect.
     */
    private ProductMarkerAdapter.OnProductClickListener itemClickListener;

    public PoiProductMarkerView(Context context) {

        this(context, null);
    }

    public PoiProductMarkerView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public PoiProductMarkerView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.marker_poi_product, this);

        viewPager = (CustomViewPager)findViewById(R.id.viewPager);
        indicator = (FixedIndicatorView)findViewById(R.id.indicator);

        initAdapter();
    }

    /**
     * Runs from the constructor and again for each new list, so every call builds a fresh adapter
     * and presenter around the same pager and indicator.
     */
    private void initAdapter() {

        indicatorPresenter = new IndicatorViewPager(indicator, viewPager);
        adapter = new ProductMarkerAdapter(new ProductMarkerAdapter.OnProductClickListener() {
            @Override
            public void onPoiProductMarkerItemClickListener(ProductEntity entity) {

                if (itemClickListener == null) return;
                itemClickListener.onPoiProductMarkerItemClickListener(entity);
            }
        });
        indicatorPresenter.setAdapter(adapter);
    }

    public void setProductEntityList(List<ProductEntity> productList){

        // A null or empty list does nothing, so the previous products stay on screen.
        if (productList != null && !productList.isEmpty()) {

            initAdapter();

            // With one product the pager cannot swipe, and the indicator is removed from the
            // layout.
            boolean enablePaging = productList.size() > 1;

            viewPager.setPagingEnabled(enablePaging);
            indicator.setVisibility(enablePaging ? VISIBLE : GONE);

            // The height changes only once layout params exist, and the cast requires them to be
            // FrameLayout params. The height is 120 dip with the indicator and 110 dip without it.
            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams)getLayoutParams();
            if (frameLayoutParams != null) {
                frameLayoutParams.height = CKUtil.dip2px(productList.size() > 1 ? 120 : 110);
                setLayoutParams(frameLayoutParams);
            }

            adapter.setData(productList);

            // Jumps to the last page and then to the first, without animation, so the pager ends
            // on the first product. With one product, both calls target page 0.
            indicatorPresenter.setCurrentItem(adapter.getCount() - 1, false);
            indicatorPresenter.setCurrentItem(0, false);
        }
    }

    public void setOnItemClickListener(ProductMarkerAdapter.OnProductClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Supplies one indicator tab and one pager page per product, drawn from the adapter's own copy
     * of the list.
     */
    public final static class ProductMarkerAdapter extends IndicatorViewPager.IndicatorViewPagerAdapter {

        /**
         * This is called on click without a null check, so it must be non-null; initAdapter always
         * passes one.
         */
        OnProductClickListener listener;
        private List<ProductEntity> productList = new ArrayList<>(0);

        ProductMarkerAdapter(OnProductClickListener listener) {

            super();

            this.listener = listener;
        }

        @Override
        public final int getCount() {

            return productList.size();
        }

        @Override
        public final View getViewForTab(int position, View convertView, ViewGroup container) {

            // Every tab is the same inflated cell, reused when the pager hands one back, and the
            // position is not used.
            return convertView == null ? LayoutInflater.from(container.getContext()).inflate(R.layout.cell_poi_product_marker_indicator, container, false) : convertView;
        }

        @Override
        public final View getViewForPage(int position, View convertView, ViewGroup container) {

            ViewHolder targetHolder;
            // A newly inflated page stores its ViewHolder as its tag, so a reused view skips the
            // findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.cell_poi_product_marker_pager, container, false);
                targetHolder = new ViewHolder(convertView);
                convertView.setTag(targetHolder);
            } else {
                targetHolder = (ViewHolder)convertView.getTag();
            }

            // Resizes the pager container rather than the page. The width is the larger of 271 dip
            // and 72% of the screen, capped at the screen width, and the height is 87 dip. For
            // example, a 1080 px screen at density 3 gives max(813, 777.6) = 813 px. The cast
            // needs the container to hold LinearLayout params.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)container.getLayoutParams();
            int screenWidth = CKUtil.getScreenWidth(convertView.getContext());
            int minWidth = (int)Math.max(CKUtil.dip2px(271), screenWidth * 0.72);
            int width = Math.min(minWidth, screenWidth);
            layoutParams.width = width;
            layoutParams.height = CKUtil.dip2px(87);
            container.setLayoutParams(layoutParams);

            final ProductEntity product = productList.get(position);
            targetHolder.titleView.setText(product.title);
            targetHolder.priceView.setText(product.price);
            // The original price is hidden when it is empty. Otherwise it is shown with its paint
            // flags set to strike-through.
            targetHolder.originPriceView.setVisibility(TextUtils.isEmpty(product.origin_price) ? View.GONE : View.VISIBLE);
            targetHolder.originPriceView.setText(product.origin_price);
            targetHolder.originPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            targetHolder.actionView.setText(product.action_name);
            int size = CKUtil.dip2px(68);
            FrescoManager.setImageUri(targetHolder.thumbnail, product.thumbnail, size, size, null);

            // A new click listener is attached on every bind, so a reused view reports the product
            // it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onPoiProductMarkerItemClickListener(product);
                }
            });

            return convertView;
        }

        /**
         * Copies the entries into the adapter's own list, so later changes to the caller's list
         * don't show until setData is called again.
         */
        public final void setData(List<ProductEntity> productList) {

            this.productList.clear();
            this.productList.addAll(productList);

            notifyDataSetChanged();
        }

        public interface OnProductClickListener {

            void onPoiProductMarkerItemClickListener(ProductEntity entity);
        }

        static final class ViewHolder {

            TextView          titleView;
            TextView          priceView;
            TextView          originPriceView;
            TextView          actionView;
            SimpleDraweeView thumbnail;

            public ViewHolder(View convertView) {

                thumbnail = (SimpleDraweeView)convertView.findViewById(R.id.ivImage);
                titleView = (TextView)convertView.findViewById(R.id.tvTitle);
                priceView = (TextView)convertView.findViewById(R.id.tvPrice);
                originPriceView = (TextView)convertView.findViewById(R.id.tvOriginPrice);
                actionView = (TextView)convertView.findViewById(R.id.tvOpenWxShoppingMall);
            }
        }
    }
}
