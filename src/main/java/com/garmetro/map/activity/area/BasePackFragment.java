/*
 * Base fragment for screens that show a titled grid of city pack entries, with a back arrow that
 * hands off to the activity's back handling. Subclasses supply data through setModel and implement
 * updateViews. updateViews is called from setModel and again after the views are found, so it can
 * run before or after the view exists. The status bar is set to white while the view lives and
 * reset to the theme's dark primary color when it is destroyed. PackAdapter binds a private copy
 * of PackedCityItem entries to grid cells, caching each cell's child views in a PackItemHolder
 * stored as the cell's tag.
 */
package com.garmetro.map.activity.area;

import android.graphics.Color;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.area.PackedCityItem;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.StyledTextSpan;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePackFragment<Model> extends BaseFragment {
    @Nullable
    protected Model model;

    @Nullable
    protected GridView gridView;
    @Nullable
    protected TextView titleView;

    /**
     * Can be called before onViewCreated, when gridView and titleView are still null, so
     * updateViews must handle that case.
     */
    public final void setModel(@NonNull Model model) {
        this.model = model;

        updateViews();
    }

    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept in a field because onViewCreated looks up its views through rootView rather than
        // through its view argument.
        rootView = inflater.inflate(R.layout.fragment_city_month_pack, container, false);
        CKUtil.setStatusBarColor(getActivity().getWindow(), Color.WHITE, true);

        return rootView;
    }

    private View rootView;

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridView = (GridView) rootView.findViewById(R.id.gridView);
        titleView = (TextView) rootView.findViewById(R.id.textTitle);

        TextAwesome textAwesome = (TextAwesome) rootView.findViewById(R.id.awesomeTitleBack);
        textAwesome.setOnClickListener(backClickListener);

        // Runs again here so that a model set before the view existed is shown once the views have
        // been found.
        updateViews();
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().onBackPressed();
        }
    };

    /**
     * Called from both setModel and onViewCreated, so either model or the view fields may be null
     * when it runs.
     */
    protected abstract void updateViews();

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Undoes the white status bar set in onCreateView, passing false where onCreateView passed
        // true.
        int primaryDarkColor = ContextCompat.getColor(getContext(), R.color.colorPrimaryDark);
        CKUtil.setStatusBarColor(getActivity().getWindow(), primaryDarkColor, false);
    }

    protected static final class PackAdapter extends BaseAdapter {
        private int displayLines;
        private List<PackedCityItem> items;

        /**
         * The list is copied, so later changes to the caller's list do not change this adapter's
         * count or items.
         */
        PackAdapter(List<PackedCityItem> cities, int lines) {
            items = new ArrayList<>(cities);
            displayLines = lines;
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Uses the position as the id, so an id follows the slot and not the city.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            PackItemHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_city_pack_item, parent, false);
                holder = new PackItemHolder(convertView);

                convertView.setTag(holder);

                // Applied only when a cell is first inflated, because displayLines is fixed for
                // the adapter's life and recycled cells keep these settings. With min and max
                // lines equal, every description takes the same height; for example, 2 gives two
                // lines even for a one-word description.
                holder.descView.setSingleLine(displayLines == 1);
                holder.descView.setMaxLines(displayLines);
                holder.descView.setMinLines(displayLines);
            } else {
                holder = (PackItemHolder) convertView.getTag();
            }

            PackedCityItem detailCityItem = items.get(position);

            // Builds the title as name, a middle dot, then the area name, and styles only the area
            // part. For example, name "Ab" and area "Cd" give "Ab·Cd" of length 5, so the span
            // covers indices 3 to 5.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(detailCityItem.name);
            spannableStringBuilder.append("·");
            String areaName = AreasManager.getAreaNameByCityCode(detailCityItem.citycode);
            spannableStringBuilder.append(areaName);
            spannableStringBuilder.setSpan(new StyledTextSpan(14, parent.getResources().getColor(R.color.taupe)),
                    spannableStringBuilder.length() - areaName.length(), spannableStringBuilder.length(),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.titleView.setText(spannableStringBuilder);

            holder.descView.setText(detailCityItem.desc);

            // The same dimension is passed for width and height, so the image is requested as a
            // square.
            int imageSize = holder.imageView.getResources().getDimensionPixelSize(R.dimen.city_pack_detail_image_size);
            CKUtil.setImageUri(holder.imageView, detailCityItem.image, imageSize, imageSize);

            return convertView;
        }
    }

    /**
     * Holds one cell's title, description and image views so that recycled cells skip the
     * findViewById lookups.
     */
    protected static final class PackItemHolder {
        protected TextView titleView;
        protected TextView descView;
        protected SimpleDraweeView imageView;

        PackItemHolder(View convertView) {
            titleView = (TextView) convertView.findViewById(R.id.textView);
            descView = (TextView) convertView.findViewById(R.id.textDesc);
            imageView = (SimpleDraweeView) convertView.findViewById(R.id.imageView);
        }
    }
}
