/*
 * Screen for choosing a route's start and end, with a list of past route searches and an optional
 * transit-card banner. On creation it loads and sorts stored route records. Once the view exists
 * it reads start, end and preference id from the activity's intent, using the current location as
 * the start when none is given and the position is not in China. Picking an input opens
 * SearchRoutePoiActivity, whose result replaces one end. Every change to the ends is reported
 * through RoutesListener, and the host reads the current state through the getters.
 */
package com.garmetro.map.activity.routes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.activity.nfc.KoreanTrafficCardMainActivity;
import com.garmetro.map.adapter.RouteRecordAdapter;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.RouteRecordEntity;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RoutesFragment extends BaseFragment implements View.OnClickListener, RouteRecordAdapter.OnRouteRecordActionListener {

	private TextAwesome switchButton;
	/**
	 * The list shown by recordAdapter; refreshRecords refills it in place so the adapter keeps the
	 * same list object.
	 */
	ArrayList<RouteRecordEntity> records = new ArrayList<>();
	private ListView recordList;
	private TextView historyTitle;
	private View clearRecordButton;
	View searchButton;
	private TextView emptyView;
	private RouteRecordAdapter recordAdapter;
	private SimpleDraweeView koreanCard;

	/**
	 * Used to defer the automatic search click; unbindClickListeners clears its pending callbacks.
	 */
	private Handler handler ;

	RoutesListener listener;

	public interface RoutesListener {
		void onRouteEndsChanged(FeatureEntity start, FeatureEntity end);
		void onSearchBntCLicked();
		void onRouteSearchRecordClicked(FeatureEntity start, FeatureEntity end);
	}
	{handler = new Handler();}

	public RoutesFragment() {
	}

	FeatureEntity startEntity;
	FeatureEntity endEntity;
	/**
	 * The route preference id from the intent; it is cleared whenever the end point or a history
	 * record replaces the route.
	 */
	String prefId;
	private EditText startInput;
	private EditText endInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_routes_main, container, false);
		initViews(rootView);
		return rootView;
	}

	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindClickListeners();
		readIntentArgs();
	}

	@Override public void onResume() {
		super.onResume();
		updateInputs();
	}

	@Override
	public void onDestroyView() {
		unbindClickListeners();
		super.onDestroyView();
	}

	private void initViews(View rootView) {
		switchButton = rootView.findViewById(R.id.switch_sequence);
		startInput = rootView.findViewById(R.id.start_point);
		endInput = rootView.findViewById(R.id.end_point);
		searchButton = rootView.findViewById(R.id.searchBnt);
		historyTitle = rootView.findViewById(R.id.tvRecordHistoryTile);
		clearRecordButton = rootView.findViewById(R.id.taClearRecord);

		recordList = rootView.findViewById(R.id.routes_record);
		emptyView = rootView.findViewById(R.id.emptyView);

		initRecordList();

		koreanCard = rootView.findViewById(R.id.koreanTrafficCard);
		int width = CKUtil.getScreenWidth(getContext()) - CKUtil.dip2px(10) * 2;
		// The banner height keeps a 355:126 ratio to its width. If the screen is 1080px wide and
		// dip2px(10) is 30px, the width is 1020px and the height is 1020/355*126 ≈ 362px.
		int height = (int) (((double)width)/355*126);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) koreanCard.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		koreanCard.setLayoutParams(layoutParams);
		FrescoManager.setImageUri(koreanCard, "http://static.mapapp.example/image/tco/banner.png", width, height, getResources().getDrawable(R.drawable.icon_default_257_110), null);

		updateKoreanCardVisibility();
	}


	private void updateKoreanCardVisibility() {
		// The banner shows only when the map-mode city's area code is "kr" and the device has an
		// NFC reader.
		boolean inKorea = "kr".equals(MainMapStatusManager.getMapModeCityEntity().areacode)
				&& NfcUtil.hasNFCReader();
		koreanCard.setVisibility(inKorea ? View.VISIBLE : View.GONE);
	}

	private void initRecordList() {
		recordAdapter = new RouteRecordAdapter(records);
		recordList.setAdapter(recordAdapter);
		recordList.setEmptyView(emptyView);
		refreshRecords();

	}

	private void readIntentArgs() {
		// The adapter listener is set here and not in initViews, and it is set even if there is no
		// activity; unbindClickListeners clears it again.
		recordAdapter.listener = this;

		if (getActivity() == null) {
			return;
		}
		Intent intent = getActivity().getIntent();
		endEntity = (FeatureEntity) intent.getSerializableExtra("endEntity");
		startEntity = (FeatureEntity) intent.getSerializableExtra("startEntity");
		prefId = intent.getStringExtra("key_pref_id");
		// With no start in the intent, the start defaults to the current location, but only when a
		// fix exists and it is outside China; otherwise it stays null.
		if (startEntity == null) {
			LatLng latLng = LocationMonitor.getInstance().getLatLng();
			if (latLng != null && !LocationToCityManager.getInstance().isInChina(latLng)) {
				startEntity = FeatureEntity.MyLocationEntity(latLng.getLatitude(), latLng.getLongitude());
			}
		}
		boolean needSearchRoute = startEntity != null && endEntity != null;
		if (needSearchRoute) {
			boolean fromSearch = getActivity().getIntent().getBooleanExtra("key_trigger_search", false);
			if (fromSearch) {
				// Posting the click delays the search until the current message has finished,
				// after onViewCreated returns. If the view is destroyed first,
				// unbindClickListeners removes the pending run.
				handler.post(new Runnable() {
					@Override public void run() {
						onClick(searchButton);
					}
				});
			}
		}
		// The listener is notified even when one or both ends are null.
		notifyRouteEndsChanged(startEntity, endEntity);
	}


	private void notifyRouteEndsChanged(FeatureEntity start, FeatureEntity end) {
		if (listener != null) {
			listener.onRouteEndsChanged(start, end);
		}
	}

	final void refreshRecords() {
		records.clear();
		List<RouteRecordEntity> allRecords = loadRecords();
		// allFavorite returns true for an empty list, but an empty list takes the else branch
		// below and still shows the search-history title.
		boolean allFavorite = allFavorite(allRecords);
		records.addAll(allRecords);
	 	if (records.size() > 0) {
			clearRecordButton.setVisibility(View.VISIBLE);
			if (allFavorite) {
				historyTitle.setText(getString(R.string.favorite_history));
			} else {
				historyTitle.setText(getString(R.string.search_history));
			}
		} else {
			clearRecordButton.setVisibility(View.GONE);
			historyTitle.setText(getString(R.string.search_history));
		}
		recordAdapter.notifyDataSetChanged();
		emptyView.setVisibility(!records.isEmpty()?View.GONE:View.VISIBLE);
	}

	private static boolean allFavorite(List<RouteRecordEntity> records) {
		for (RouteRecordEntity record: records) {
			if (!record.isFavorite()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies the manager's records into a new ArrayList and sorts that copy with
	 * RouteRecordEntity.sort, leaving the LinkedList as it was returned.
	 */
	private static List<RouteRecordEntity> loadRecords() {

		LinkedList<RouteRecordEntity> allRecords = RecordManager.routeRecordManager().getAllRecords();

		List<RouteRecordEntity> records = new ArrayList<>(allRecords.size());
		for (RouteRecordEntity record: allRecords) {
			records.add(record);
		}
		RouteRecordEntity.sort(records);
		return records;

	}

	private void bindClickListeners() {
		startInput.setOnClickListener(this);
		endInput.setOnClickListener(this);
		switchButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		clearRecordButton.setOnClickListener(this);
		koreanCard.setOnClickListener(this);

		recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The guard stops a click from indexing into an empty records list.
				if (records.size() == 0) {
					return;
				}
				RouteRecordEntity entity = records.get(position);
				startEntity = entity.startPoint;
				endEntity = entity.endPoint;

				// A history record carries only its two ends, so any preference id from the intent
				// no longer applies.
				prefId = null;

				updateInputs();

				if (listener != null) {
					listener.onRouteSearchRecordClicked(startEntity, endEntity);
				}
			}
		});

	}

	private void showClearDialog() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.confirm_clear_record, null);
		TextView tv = (TextView) dialogView.findViewById(R.id.tv_confirm_clear_record);
		// This value is fixed when the dialog opens, so the confirm button clears the same way the
		// message described.
		final boolean allFavorite = allFavorite(records);
		if (allFavorite) {
			tv.setText(getString(R.string.confirm_clear_favorite_record));
		} else {
			tv.setText(getString(R.string.confirm_clear_history_record));
		}
		new AlertDialog.Builder(getActivity(), R.style.Theme_DeviceDefault_Dialog_Alert)
				.setView(dialogView)
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						clearRecords(allFavorite);
						refreshRecords();
					}
				})
				.setNegativeButton(getString(R.string.cancel), null)
				.create()
				.show();
	}

	/**
	 * When every record is a favourite, all records are cleared; otherwise only the non-favourites
	 * are removed. For example, with three records of which one is a favourite, two are removed
	 * and the favourite stays.
	 */
	private void clearRecords(boolean allFavorite) {
		RecordManager<RouteRecordEntity> routeRecordManager = RecordManager.routeRecordManager();

		if (allFavorite) {
			routeRecordManager.clearAllRecords();
		} else {
			for (RouteRecordEntity record : records) {
				if (!record.isFavorite()) {
					routeRecordManager.remove(record);
				}
			}
		}
	}

	private void unbindClickListeners() {
		startInput.setOnClickListener(null);
		endInput.setOnClickListener(null);
		switchButton.setOnClickListener(null);
		recordList.setOnItemClickListener(null);
		recordAdapter.listener = null;

		handler.removeCallbacksAndMessages(null);
	}

	final FeatureEntity getStartEntity() {
		return startEntity;
	}

	final FeatureEntity getEndEntity() {
		return endEntity;
	}

	final String getPrefId() {
		return prefId;
	}

	final void setListener(@Nullable RoutesListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// A missing extra reads as 0 and is treated as the start. The values 0 and 1 match
			// those that startSearchActivity puts in the request.
			int type = data.getIntExtra("start_or_end", 0);
			if (type == 0) {
				// start
				this.startEntity = (FeatureEntity) data.getSerializableExtra("feature_entry");
				updateInputs();
				notifyRouteEndsChanged(startEntity, endEntity);
			} else if (type == 1) {
				// end
				this.endEntity = (FeatureEntity) data.getSerializableExtra("feature_entry");
				// Changing the end invalidates the preference id; changing the start does not.
				this.prefId = null;
				updateInputs();
				notifyRouteEndsChanged(startEntity, endEntity);
			}
		}
	}

	final void updateInputs() {
		setInputText(startInput, startEntity);
		setInputText(endInput, endEntity);
	}

	private void setInputText(EditText input, FeatureEntity entry) {
		if (entry == null) {
			input.setText("");
		} else {
			if (entry.isMyLocation()) {
				input.setText(entry.properties.title);
			} else {
				String cityName = entry.getCityName();
				String title = cityName + " " + entry.properties.title;
				// Without a context the colour cannot be resolved, so the input keeps its previous
				// text.
				if (getContext() == null) return;
				// The styled span covers the city name and the space after it. For a city "Seoul"
				// and title "Station", the text is "Seoul Station" and characters 0 to 6 get the
				// manatee colour.
				input.setText(CKUtil.getSpecialString(title, 0, cityName.length()+1, ContextCompat.getColor(getContext(), R.color.manatee), 12));
			}
		}
	}

	@Override public void deleteClicked(RouteRecordEntity record) {
		RecordManager.routeRecordManager().remove(record);
		refreshRecords();
	}

	/**
	 * Favourite state is carried by favoriteTimestamp: null means not a favourite, and a timestamp
	 * marks it as one. The changed record is then passed back to the manager with add.
	 */
	@Override public void favoriteClicked(RouteRecordEntity record) {
		if (record.isFavorite()) {
			record.favoriteTimestamp = null;
		} else {
			record.favoriteTimestamp = System.currentTimeMillis();
		}
		RecordManager.routeRecordManager().add(record);
		refreshRecords();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.switch_sequence:
				// Swapping the ends keeps prefId as it is.
				FeatureEntity temp = startEntity;
				startEntity = endEntity;
				endEntity = temp;
				updateInputs();
				notifyRouteEndsChanged(startEntity, endEntity);
				break;
			case R.id.start_point:
			case R.id.end_point:
				startSearchActivity(v.getId());
				break;
			case R.id.searchBnt:
				if (listener != null) {
					listener.onSearchBntCLicked();
				}
				break;
			case R.id.taClearRecord:
				showClearDialog();
				break;
			case R.id.koreanTrafficCard:
				Intent intent = new Intent(getContext(), KoreanTrafficCardMainActivity.class);
				intent.putExtra("from", "route_banner");
				startActivity(intent);
			default:
				break;
		}
	}

	private void startSearchActivity(int viewId) {
		Intent startPointIntent = new Intent(getActivity(), SearchRoutePoiActivity.class);
		switch (viewId) {
			case R.id.start_point:
				startPointIntent.putExtra("start_or_end", 0);
				break;
			case R.id.end_point:
				startPointIntent.putExtra("start_or_end", 1);
				break;
			default:
				break;
		}
		if (startEntity != null) {
			startPointIntent.putExtra("start_poi_latlng", startEntity.getLatLng());
		}
		if (endEntity != null) {
			startPointIntent.putExtra("end_poi_latlng", endEntity.getLatLng());
		}
		// The result returns to onActivityResult, which reads the start_or_end extra rather than
		// checking the request code.
		startActivityForResult(startPointIntent, 1);
	}
}
