/*
 * Shows a list of nearby points of interest, read from the host activity's intent, and opens a web
 * page for a tapped entry's detail or product. onCreateView inflates the layout and finds the
 * ListView. onActivityCreated then attaches the item click listener and builds the adapter, so
 * both fields are usable only after both callbacks have run. Item taps open the detail page and
 * record the poi id in a set that callers read through getLookingNearPoiDetailSet, while product
 * taps come back from the adapter through onProductClick.
 */
package com.garmetro.map.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garmetro.map.R;
import com.garmetro.map.activity.PoiWebActivity;
import com.garmetro.map.adapter.NearPoiAdapter;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.NearPoiEntity;
import com.garmetro.map.network.BaseRequest;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashSet;

public class NearbyPoiListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, NearPoiAdapter.OnProductClickListener
{
    private NearPoiAdapter adapter;

    private ListView listView;

    /**
     * Ids of pois whose detail page was opened from this list; being a set, opening the same poi
     * twice keeps one entry.
     */
    private HashSet<String> lookingNearPoiDetailSet = new HashSet<>();

    public HashSet<String> getLookingNearPoiDetailSet() {
        return lookingNearPoiDetailSet;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby_poi_list, container, false);
        this.listView = (ListView) view.findViewById(R.id.listView);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.attachItemClickListener();
        this.initAdapter();
    }

    @Override
    public void onDestroyView() {
        this.clearListeners();
        // Cancels the network requests registered under this fragment before its view is torn
        // down.
        BaseRequest.cancelRequests(this);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past getCount and null items are ignored, so only real rows are cast to
        // NearPoiEntity.
        if (!(position >= this.adapter.getCount()) && this.adapter.getItem(position) != null) {
            NearPoiEntity entity = (NearPoiEntity) this.adapter.getItem(position);
            // Only pois that report a detail page start the activity and get recorded; taps on
            // other rows do nothing.
            if (entity.poi.hasDetail()) {
                PoiWebActivity.startActivity(this.getContext(), entity.poi, "poi_web_type_detail");
                this.lookingNearPoiDetailSet.add(entity.poi.properties.id);
            }
        }
    }

    @Override
    public void onProductClick(FeatureEntity poi) {
        if (poi.hasProduct()) {
            PoiWebActivity.startActivity(this.getContext(), poi, "poi_web_type_product");
        }
    }

    /**
     * Assumes initAdapter has already created the adapter; runs from onDestroyView so neither the
     * adapter nor the list keeps a reference to this fragment.
     */
    private void clearListeners() {
        this.adapter.setProductClickListener(null);
        this.listView.setOnItemClickListener(null);
    }

    private void attachItemClickListener() {
        this.listView.setOnItemClickListener(this);
    }

    /**
     * Both values come from the activity's intent extras; the geo point goes into the adapter
     * constructor and the list is added with false as the second argument.
     */
    private void initAdapter() {
        LatLng geoPoint = this.getActivity().getIntent()
                .getParcelableExtra("geo_point");
        ArrayList<NearPoiEntity> nearPoiEntityArrayList;
        nearPoiEntityArrayList = (ArrayList<NearPoiEntity>) this.getActivity().getIntent()
                .getSerializableExtra("near_poi_entity_array");
        this.adapter = new NearPoiAdapter(geoPoint);
        this.adapter.setProductClickListener(this);
        this.adapter.addData(nearPoiEntityArrayList, false);
        this.listView.setAdapter(this.adapter);
    }
}
