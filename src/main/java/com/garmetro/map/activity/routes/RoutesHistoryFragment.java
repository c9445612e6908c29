/*
 * Shows a route form with a start and an end point above a list of stored route records, and
 * passes searches on to a host listener. onCreateView loads the records, and onViewCreated wires
 * the clicks and takes startPoi and endPoi from the activity's intent extras. When no start is
 * given, it falls back to the current location outside China. Tapping a point field opens
 * SearchRoutePoiActivity for a result, and onActivityResult stores the chosen point in the right
 * slot. The search button and record clicks go to OnRouteSearchListener, which must be set before
 * onViewCreated if the intent asks for an automatic search.
 */
package com.garmetro.map.activity.routes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.adapter.RouteRecordAdapter;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.RouteRecordEntity;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.view.TextAwesome;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RoutesHistoryFragment extends BaseFragment implements View.OnClickListener,
                                                                   RouteRecordAdapter.OnRouteRecordActionListener {
    private static final String TAG = "RoutesHistoryFragment";
    /**
     * The adapter is built over this list, and refreshRouteRecordData clears and refills it in
     * place before calling notifyDataSetChanged, so list positions always match this order.
     */
    ArrayList<RouteRecordEntity> records = new ArrayList<>();
    /**
     * These hold the form's current start and end; either may be null, and the getters expose them
     * to the host.
     */
    public FeatureEntity startPoi, endPoi;
    @Nullable
    OnRouteSearchListener searchListener;

    private TextAwesome switchButton;
    private EditText startPointView, endPointView;
    private View searchButton;
    private TextView historyTitleView;
    private View clearRecordView;
    private RouteRecordAdapter adapter;
    private ListView recordListView;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_routes_history, container, false);
        switchButton = view.findViewById(R.id.switch_sequence);
        startPointView = view.findViewById(R.id.start_point);
        endPointView = view.findViewById(R.id.end_point);
        searchButton = view.findViewById(R.id.searchBnt);
        historyTitleView = view.findViewById(R.id.tvRecordHistoryTile);
        clearRecordView = view.findViewById(R.id.taClearRecord);
        recordListView = view.findViewById(R.id.routes_record);
        emptyView = view.findViewById(R.id.emptyView);
        // The adapter reads from records, and refreshRouteRecordData needs the title, clear and
        // empty views found above, so this setup has to come after every findViewById.
        adapter = new RouteRecordAdapter(records);
        recordListView.setAdapter(adapter);
        recordListView.setEmptyView(emptyView);
        refreshRouteRecordData();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        startPointView.setOnClickListener(this);
        endPointView.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        clearRecordView.setOnClickListener(this);
        // The position indexes the sorted records list. Choosing a record copies both of its
        // points into the form and forwards them at once, without waiting for the search button.
        recordListView.setOnItemClickListener((parent, view1, position, id) -> {
            if (records.size() == 0) {
                return;
            }
            RouteRecordEntity recordEntity = records.get(position);
            this.startPoi = recordEntity.startPoint;
            this.endPoi = recordEntity.endPoint;
            refreshPointViews();
            if (searchListener != null) {
                searchListener.onRouteSearchRecordClicked(startPoi, endPoi);
            }
        });
        adapter.listener = this;
        if (getActivity() != null) {
            // Each point is read as a Serializable extra, and a missing extra leaves it null.
            endPoi = (FeatureEntity)getActivity().getIntent().getSerializableExtra("endEntity");
            startPoi = (FeatureEntity)getActivity().getIntent().getSerializableExtra("startEntity");
            if (startPoi == null) {
                // Only without a start extra: a known location becomes a "my location" start
                // unless LocationToCityManager reports it inside China, in which case the start
                // stays null.
                LatLng latLng = LocationMonitor.getInstance().getLatLng();
                if (latLng != null && !LocationToCityManager.getInstance().isInChina(latLng)) {
                    startPoi = FeatureEntity.MyLocationEntity(latLng.getLatitude(), latLng.getLongitude());
                }
            }
            // The automatic search runs only when both points are set and key_trigger_search is
            // true. It goes through onClick, which does nothing if no listener has been set yet.
            if (startPoi != null && endPoi != null && getActivity().getIntent().getBooleanExtra
                    ("key_trigger_search", false)) {
                onClick(searchButton);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-renders both fields from startPoi and endPoi each time the fragment comes back to the
        // front.
        refreshPointViews();
    }

    @Override
    public void onDestroyView() {
        // From here on, clicks on these views and adapter callbacks no longer reach this fragment.
        startPointView.setOnClickListener(null);
        endPointView.setOnClickListener(null);
        switchButton.setOnClickListener(null);
        recordListView.setOnItemClickListener(null);
        adapter.listener = null;
        super.onDestroyView();
    }

    /**
     * Repeats the lookups and adapter setup of onCreateView against a given root view, then
     * reloads the records.
     */
    private void bindViews(View view) {
        switchButton = view.findViewById(R.id.switch_sequence);
        startPointView = view.findViewById(R.id.start_point);
        endPointView = view.findViewById(R.id.end_point);
        searchButton = view.findViewById(R.id.searchBnt);
        historyTitleView = view.findViewById(R.id.tvRecordHistoryTile);
        clearRecordView = view.findViewById(R.id.taClearRecord);
        recordListView = view.findViewById(R.id.routes_record);
        emptyView = view.findViewById(R.id.emptyView);
        adapter = new RouteRecordAdapter(records);
        recordListView.setAdapter(adapter);
        recordListView.setEmptyView(emptyView);
        refreshRouteRecordData();
    }

    /**
     * Builds a new adapter over the same records list, reattaches the empty view and reloads.
     */
    private void resetRecordAdapter() {
        adapter = new RouteRecordAdapter(records);
        recordListView.setAdapter(adapter);
        recordListView.setEmptyView(emptyView);
        refreshRouteRecordData();
    }

    /**
     * Repeats the intent seeding of onViewCreated, including the location fallback and the
     * optional automatic search, after attaching the adapter callback.
     */
    private void readIntentPoints() {
        adapter.listener = this;
        if (getActivity() != null) {
            endPoi = (FeatureEntity)getActivity().getIntent().getSerializableExtra("endEntity");
            startPoi = (FeatureEntity)getActivity().getIntent().getSerializableExtra("startEntity");
            if (startPoi == null) {
                LatLng latLng = LocationMonitor.getInstance().getLatLng();
                if (latLng != null && !LocationToCityManager.getInstance().isInChina(latLng)) {
                    startPoi = FeatureEntity.MyLocationEntity(latLng.getLatitude(), latLng.getLongitude());
                }
            }
            if (startPoi != null && endPoi != null && getActivity().getIntent().getBooleanExtra
                    ("key_trigger_search", false)) {
                onClick(searchButton);
            }
        }
    }

    /**
     * Copies the manager's LinkedList into an ArrayList, sorts it with RouteRecordEntity.sort,
     * then refills records. With 3 records that are all favourites, the title becomes
     * favorite_history and the clear button shows. With an empty list, isAllFavorite is true, but
     * the empty branch still forces search_history and hides the clear button.
     */
    public void refreshRouteRecordData() {
        records.clear();
        LinkedList<RouteRecordEntity> routeRecordLinkedList = RecordManager.routeRecordManager().getAllRecords();
        ArrayList<RouteRecordEntity> recordEntities = new ArrayList<RouteRecordEntity>(routeRecordLinkedList.size());
        for (RouteRecordEntity recordEntity : routeRecordLinkedList) {
            recordEntities.add(recordEntity);
        }
        RouteRecordEntity.sort(recordEntities);
        boolean isAllFavorite = isAllFavorite(recordEntities);
        records.addAll(recordEntities);
        if (records.size() > 0) {
            clearRecordView.setVisibility(View.VISIBLE);
            if (isAllFavorite) {
                historyTitleView.setText(getString(R.string.favorite_history));
            } else {
                historyTitleView.setText(getString(R.string.search_history));
            }
        } else {
            clearRecordView.setVisibility(View.GONE);
            historyTitleView.setText(getString(R.string.search_history));
        }
        adapter.notifyDataSetChanged();
        // Besides setEmptyView, the empty view's visibility is set here directly from the refilled
        // list.
        emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true on an empty list because no record fails the check; callers that care test for
     * emptiness themselves.
     */
    private static boolean isAllFavorite(List<RouteRecordEntity> entities) {

        for (RouteRecordEntity record : entities) {
            if (!record.isFavorite()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does the same load and sort as refreshRouteRecordData, but returns a new list and leaves
     * records and the views untouched.
     */
    private static List<RouteRecordEntity> loadSortedRecords() {
        LinkedList<RouteRecordEntity> routeRecordLinkedList = RecordManager
                .routeRecordManager()
                .getAllRecords();
        ArrayList<RouteRecordEntity> recordEntities = new ArrayList<>(routeRecordLinkedList.size());
        for (RouteRecordEntity recordEntity : routeRecordLinkedList) {
            recordEntities.add(recordEntity);
        }
        RouteRecordEntity.sort(recordEntities);
        return recordEntities;
    }

    private void bindListeners() {
        startPointView.setOnClickListener(this);
        endPointView.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        clearRecordView.setOnClickListener(this);
        recordListView.setOnItemClickListener((parent, view1, position, id) -> {
            if (records.size() == 0) {
                return;
            }
            RouteRecordEntity recordEntity = records.get(position);
            this.startPoi = recordEntity.startPoint;
            this.endPoi = recordEntity.endPoint;
            refreshPointViews();
            if (searchListener != null) {
                searchListener.onRouteSearchRecordClicked(startPoi, endPoi);
            }
        });

    }

    /**
     * Picks the dialog text from the records shown now. The flag is final so that the confirm
     * button clears according to the same choice even if the list changes while the dialog is
     * open.
     */
    private void showClearConfirmDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout
                .confirm_clear_record, null);
        TextView textView = dialogLayout.findViewById(R.id.tv_confirm_clear_record);
        final boolean isAllFavorite = isAllFavorite(records);
        if (isAllFavorite) {
            textView.setText(getString(R.string.confirm_clear_favorite_record));
        } else {
            textView.setText(getString(R.string.confirm_clear_history_record));
        }
        new AlertDialog.Builder(getActivity(),
                R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(dialogLayout)
                .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
                    clearRecords(isAllFavorite);
                    // Reloads from the manager so the list, title and clear button reflect what is
                    // left.
                    refreshRouteRecordData();
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create().show();
    }

    /**
     * true wipes every stored record and is only passed when all shown records are favourites.
     * false removes only non-favourites, so for A (favourite), B and C, records B and C are
     * removed and A stays.
     */
    private void clearRecords(boolean allRecords) {
        @SuppressWarnings({"unchecked"}) RecordManager<RouteRecordEntity> manager =
                RecordManager.routeRecordManager();
        if (allRecords) {
            manager.clearAllRecords();
        } else {
            for (RouteRecordEntity record : records) {
                if (!record.isFavorite()) {
                    manager.remove(record);
                }
            }
        }
    }

    /**
     * Detaches the same handlers as onDestroyView.
     */
    private void unbindListeners() {
        startPointView.setOnClickListener(null);
        endPointView.setOnClickListener(null);
        switchButton.setOnClickListener(null);
        recordListView.setOnItemClickListener(null);
        adapter.listener = null;
    }

    @Nullable
    public FeatureEntity getStartPoi() {
        return startPoi;
    }

    @Nullable
    public FeatureEntity getEndPoi() {
        return endPoi;
    }

    public void setOnRouteSearchListener(@Nullable OnRouteSearchListener listener) {
        this.searchListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves both points unchanged, and a start_or_end value
        // other than 0 or 1 is ignored.
        if (resultCode == Activity.RESULT_OK) {
            final String start_or_end = "start_or_end";
            // 0 marks the start point, 1 the end point
            switch (data.getIntExtra(start_or_end, 0)) {
                case 0:
                    this.startPoi = (FeatureEntity)data.getSerializableExtra("feature_entry");
                    refreshPointViews();
                    break;
                case 1:
                    this.endPoi = (FeatureEntity)data.getSerializableExtra("feature_entry");
                    refreshPointViews();
                    break;
            }
        }
    }

    /**
     * Writes both fields from the current point fields; called after every change to startPoi or
     * endPoi.
     */
    final void refreshPointViews() {
        setPointText(startPointView, startPoi);
        setPointText(endPointView, endPoi);
    }

    /**
     * A null point empties the field, and "my location" shows only its title. Otherwise it shows
     * "city title" and styles the city plus the following space (cityName.length() + 1 characters)
     * with manatee colour at size 12: "Paris Louvre" styles its first 6 characters. Without a
     * context the field keeps its old text.
     */
    private void setPointText(EditText targetView, FeatureEntity poi) {
        if (poi == null) {
            targetView.setText("");
        } else if (poi.isMyLocation()) {
            targetView.setText(poi.properties.title);
        } else {
            String cityName = poi.getCityName();
            String string = cityName + " " + poi.properties.title;
            if (getContext() != null) {
                targetView.setText(CKUtil.getSpecialString(string, 0, cityName.length() + 1, ContextCompat
                        .getColor(getContext(), R.color.manatee), 12));
            }
        }
    }

    @Override
    public void deleteClicked(RouteRecordEntity record) {
        // Removes the record from storage, then rebuilds the list, title and clear button from it.
        RecordManager.routeRecordManager().remove(record);
        refreshRouteRecordData();
    }

    @Override
    public void favoriteClicked(RouteRecordEntity record) {
        // Favourite state lives in favoriteTimestamp: null means not a favourite. The record is
        // added back to the manager so the change is stored, and the refresh re-sorts the list.
        if (record.isFavorite()) {
            record.favoriteTimestamp = null;
        } else {
            record.favoriteTimestamp = System.currentTimeMillis();
        }
        RecordManager.routeRecordManager().add(record);
        refreshRouteRecordData();
    }

    @Override
    public void onClick(View v) {
        // Both point fields open the POI search; launchSearchPoi uses the view id to tell start
        // from end.
        switch (v.getId()) {
            case R.id.end_point:
            case R.id.start_point:
                launchSearchPoi(v.getId());
                break;
            case R.id.searchBnt:
                if (searchListener != null) {
                    searchListener.onSearchBntCLicked();
                }
                break;
            case R.id.switch_sequence:
                // Swaps the two points through a temporary variable; either may be null.
                FeatureEntity featureEntity = this.startPoi;
                this.startPoi = this.endPoi;
                this.endPoi = featureEntity;
                refreshPointViews();
                break;
            case R.id.taClearRecord:
                showClearConfirmDialog();
                break;
        }
    }

    private void launchSearchPoi(int id) {
        Intent intent = new Intent(getActivity(), SearchRoutePoiActivity.class);
        // 0 for start and 1 for end; onActivityResult reads the same key to decide which slot to
        // fill.
        final String start_or_end = "start_or_end";
        switch (id) {
            case R.id.start_point:
                intent.putExtra(start_or_end, 0);
                break;
            case R.id.end_point:
                intent.putExtra(start_or_end, 1);
                break;
        }
        // Both current positions are passed when they are set, whichever field was tapped.
        if (startPoi != null) {
            intent.putExtra("start_poi_latlng", startPoi.getLatLng());
        }
        if (endPoi != null) {
            intent.putExtra("end_poi_latlng", endPoi.getLatLng());
        }
        // onActivityResult does not check this request code and relies on resultCode and
        // start_or_end alone.
        startActivityForResult(intent, 1);
    }

    /**
     * The host implements this to receive a search request and a chosen record's two points.
     */
    public interface OnRouteSearchListener {
        void onSearchBntCLicked();
        void onRouteSearchRecordClicked(FeatureEntity startPoi, FeatureEntity endPoi);
    }
}
