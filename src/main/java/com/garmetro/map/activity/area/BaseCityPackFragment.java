/*
 * Base for full-screen pack detail fragments. It inflates a shared layout with a grid and a title,
 * turns the status bar white while shown, and restores the primary dark colour when its view is
 * destroyed. Subclasses supply refresh, which runs both when the model is set and when the views
 * are found, so it works whichever happens first. CityPackAdapter draws each PackedCityItem as a
 * title with a styled area name, a description of fixed line count, and a square image. The back
 * icon routes to the activity's back handling.
 */
package com.garmetro.map.activity.area;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.entity.area.PackedCityItem;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.view.StyledTextSpan;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCityPackFragment<Model> extends BaseFragment {

    protected GridView  gridView;
    protected TextView  titleView;
    protected Model     model;

    private View rootView;

    /**
     * This can run before onViewCreated, because the host sets the model before adding the
     * fragment. refresh then sees null views and must cope with that.
     */
    public final void setModel(Model model) {
        this.model = model;

        // refresh this fragment's ui
        this.refresh();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.fragment_city_month_pack, container, false);

        // Paired with onDestroyView, which puts back colorPrimaryDark with false; getActivity must
        // be non-null at this point.
        CKUtil.setStatusBarColor(getActivity().getWindow(), Color.WHITE, true);
        return this.rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.gridView = rootView.findViewById(R.id.gridView);
        this.titleView = rootView.findViewById(R.id.textTitle);
        // Shares the awesomeTitleBack id with the home fragment's back icon, but here it goes
        // through back handling instead of finishing.
        TextAwesome irtBack = rootView.findViewById(R.id.awesomeTitleBack);
        irtBack.setOnClickListener(backClickListener);

        // refresh this fragment's ui
        this.refresh();
    }

    /**
     * Called from both setModel and onViewCreated, so it may run with a model but no views, or
     * with views but no model yet.
     */
    protected abstract void refresh();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        int color = ContextCompat.getColor(getContext(), R.color.colorPrimaryDark);
        CKUtil.setStatusBarColor(getActivity().getWindow(), color, false);
    }

    //<- ---------------------------------------------------------------------------------------------------------------

    protected static final class ViewHolder {
        protected TextView titleView;
        protected TextView descView;
        protected SimpleDraweeView imageView;

        ViewHolder(View view) {
            this.titleView = view.findViewById(R.id.textView);
            this.descView = view.findViewById(R.id.textDesc);
            this.imageView = view.findViewById(R.id.imageView);
        }
    }

    protected static final class CityPackAdapter extends BaseAdapter {
        /**
         * Copied at construction, so later changes to the caller's list show only when a new
         * adapter is set.
         */
        private List<PackedCityItem> items;
        /**
         * Every row shows this many description lines, so all rows have the same height.
         */
        private int lineCount;

        CityPackAdapter(List<PackedCityItem> items, int lineCount) {
            this.items = new ArrayList<>(items);
            this.lineCount = lineCount;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_city_pack_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

                // Line limits are set only when a row is inflated; recycled rows keep them, since
                // one adapter uses one count.
                holder.descView.setSingleLine(this.lineCount == 1);
                holder.descView.setMaxLines(this.lineCount);
                holder.descView.setMinLines(this.lineCount);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PackedCityItem item = this.items.get(position);
            // The title is name + "·" + area name. For example, name "A" with area "BC" gives
            // "A·BC", and the span covers indices 2 to 4, which is just the area name.
            SpannableStringBuilder sb = new SpannableStringBuilder(item.name);
            sb.append("·");
            String areaName = AreasManager.getAreaNameByCityCode(item.citycode);
            sb.append(areaName);

            // Size 14 in taupe applies to the area name only; the city name keeps the view's own
            // style.
            StyledTextSpan textSpan = new StyledTextSpan(14, parent.getResources().getColor(R.color.taupe));
            sb.setSpan(textSpan, sb.length() - areaName.length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.titleView.setText(sb);

            holder.descView.setText(item.desc);

            Resources resource = holder.imageView.getResources();
            // The same dimension is used for width and height, so images are requested square at
            // that pixel size.
            int size = resource.getDimensionPixelSize(R.dimen.city_pack_detail_image_size);
            FrescoManager.setImageUri(holder.imageView, item.image, size, size, null);
            return convertView;
        }
    }

    //<- ---------------------------------------------------------------------------------------------------------------

    private android.view.View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Goes through the activity's onBackPressed, so AreaActivity removes this fragment and
            // clears its saved pack state.
            getActivity().onBackPressed();
        }
    };

}
