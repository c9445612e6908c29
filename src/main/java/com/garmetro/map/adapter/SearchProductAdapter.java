/*
 * Lists product search results with title, current price, struck-through original price,
 * thumbnail, tags and a distance line. The distance is the shortest from a reference point to any
 * of the product's locations. That point is the feature passed to setAroundFeatureEntity, or the
 * device location when the feature is null. Only with a null feature does the adapter register for
 * LocationChanged. On each such event it recomputes the distance text of every row it has bound,
 * using holderEntities to pair each row with its product. The constructor registers for nothing,
 * and clear unregisters and empties the list.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.ProductsCellTagsView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchProductAdapter extends BaseAdapter implements EventObserver {
    private LayoutInflater    inflater;
    private ArrayList<ProductEntity> products;
    private FeatureEntity aroundFeature;
    /**
     * Pairs each row holder with the product it last showed. It is keyed by holder, so a recycled
     * row replaces its entry instead of adding a new one.
     */
    private Map<ProductCellHolder, ProductEntity> holderEntities;

    public SearchProductAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        products = new ArrayList<>();
        holderEntities = new HashMap<>();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ProductCellHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_search_local_prodct_list, null);
            holder = new ProductCellHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ProductCellHolder) convertView.getTag();
        }

        ProductEntity product = products.get(position);
        holder.titleView.setText(product.title);
        holder.priceView.setText(product.price);
        holder.actionView.setText(product.action_name);
        holder.originPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 中划线
        holder.originPriceView.setText(!TextUtils.isEmpty(product.origin_price) ? product.origin_price : "");
        // The thumbnail is requested at 90 dp square, converted to pixels for the device density.
        int imageSize = CKUtil.dip2px(90.0F);
        FrescoManager.setImageUri(holder.imageView, product.thumbnail, imageSize, imageSize, null);
        holder.tagsView.setProduct(product);
        bindDistance(holder.distanceView, product);
        // The divider is hidden only for the first row. The last row gets a 20 dp bottom margin
        // and every other row gets 0, which also resets recycled rows.
        holder.line.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.container.getLayoutParams();
        lp.setMargins(0, 0, 0, position == (getCount()-1) ? CKUtil.dip2px(20.0F) : 0);
        holder.container.setLayoutParams(lp);

        holderEntities.put(holder, product);
        return convertView;
    }

    private void bindDistance(TextView view, ProductEntity product) {
        // The distance is hidden when there is no product, no location, or no reference point, for
        // example before the device location is known.
        if (product == null || product.isLocationsEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        LatLng currLatLng = null;
        if (aroundFeature == null) {
            currLatLng = LocationMonitor.getInstance().getLatLng();
        } else {
            // The feature's point replaces the device location as the reference.
            currLatLng = new LatLng(aroundFeature.geometry.lat(), aroundFeature.geometry.lng());
        }
        if (currLatLng == null) {
            view.setVisibility(View.GONE);
            return;
        }
        // 距离我(离...最近)
        int distance = 0;
        // Each location is read as longitude at index 0 and latitude at index 1. The first
        // distance seeds the result and later ones keep the minimum, so 800, 350 and 1200 meters
        // give 350.
        for (List<Double> location : product.locations) {
            int currDis = CKUtil.getDistanceInMeter(currLatLng.getLatitude(), currLatLng.getLongitude(), location.get(1), location.get(0));
            if (distance == 0) {
                distance = currDis;
            } else {
                distance = Math.min(currDis, distance);
            }
        }
        view.setVisibility(View.VISIBLE);
        // The prefix differs: one wording for distance from the user, another for distance from
        // the chosen feature.
        view.setText((aroundFeature == null ? "距我" : "距离") + CKUtil.getFormattedDistance(distance));
    }

    public void addData(List<ProductEntity> products) {
        this.products.addAll(products);
        notifyDataSetChanged();
    }

    /**
     * holderEntities is cleared so a location update does not redraw rows with products from the
     * old list. addData keeps it because appended rows leave the existing pairs valid.
     */
    public void replaceAllData(List<ProductEntity> products) {
        holderEntities.clear();
        this.products.clear();
        this.products.addAll(products);

        notifyDataSetChanged();
    }

    public void clear() {
        EventPublisher.removeObserver(this, "LocationChanged");
        holderEntities.clear();
        products.clear();
        notifyDataSetChanged();
    }

    /**
     * Switches the distance source. Null subscribes to location updates, and a feature
     * unsubscribes, since distances from a fixed point need no refresh. Rows are not rebound here.
     */
    public void setAroundFeatureEntity(FeatureEntity aroundFeatureEntity) {
        this.aroundFeature = aroundFeatureEntity;
        if (this.aroundFeature == null) {
            EventPublisher.addObserver(this, "LocationChanged");
        } else {
            EventPublisher.removeObserver(this, "LocationChanged");
        }
    }

    @Override
    public void onObserverEvent(String event, Object obj) {
        // Ignores the event while a feature is set, keeping the distances measured from that
        // feature.
        if (aroundFeature == null && event.equals("LocationChanged")) {
            refreshDistances();
        }
    }

    /**
     * Updates only the distance text of the rows already bound, without a full data-set refresh.
     */
    private void refreshDistances() {
        Set<ProductCellHolder> holders = holderEntities.keySet();
        for (ProductCellHolder h : holders) {
            bindDistance(h.distanceView, holderEntities.get(h));
        }
    }

    static final class ProductCellHolder {
        View             container;
        TextView         titleView;
        SimpleDraweeView imageView;
        ProductsCellTagsView tagsView;
        TextView         priceView;
        TextView         originPriceView;
        TextView         actionView;
        TextView         distanceView;
        View             line;

        public ProductCellHolder(View convertView) {
            container = convertView.findViewById(R.id.container);
            titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            imageView = (SimpleDraweeView) convertView.findViewById(R.id.ivImage);
            tagsView = (ProductsCellTagsView) convertView.findViewById(R.id.tipsContainer);
            priceView = (TextView) convertView.findViewById(R.id.tvPrice);
            originPriceView = (TextView) convertView.findViewById(R.id.tvOriginPrice);
            actionView = (TextView) convertView.findViewById(R.id.tvAction);
            distanceView = (TextView) convertView.findViewById(R.id.tvDistance);
            line = convertView.findViewById(R.id.line);
        }
    }
}
