/*
 * Parses one step of a route leg: travel mode, distance, duration, start and end points, decoded
 * polyline, bounds, fare ids and, for TRANSIT steps, a DirectionTransitDetail. After construction
 * only the selected extra fare id changes. setSelectedExtraFareId fires processEvent, which calls
 * each registered listener, such as the owning route's fare recalculation. Static helpers find the
 * nearest transit step before or after a given step in a list. The icon getter maps the maneuver
 * name to a string resource by reflection.
 */
package com.garmetro.map.entity.directions;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.entity.DataChangeListener;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DirectionStep {
	/**
	 * These constants are compared against the travel_mode string from the JSON.
	 */
	public final static String TravelModeWalking = "WALKING";
	public final static String TravelModeDriving = "DRIVING";
	public final static String TravelModeTransit = "TRANSIT";

	private String travelMode;
	private int durationInSec;
	private String maneuverIcon;
	private CharSequence instructions;
	private int distanceInMeter;
	public LatLng startLocation;
	public LatLng endLocation;
	private String polyline;
	private List<Point> polylinePoints;
	private LatLngBounds bounds;
	// Public transporation properties
	public DirectionTransitDetail transitDetail;

	private String basicFareId;
	private String selectedExtraFareId;
	/**
	 * Extra fares this step offers; selectedExtraFareId picks one of them by id.
	 */
	private List<DirectionFareEntity> extraFares;

	/**
	 * Created lazily; null means no listener was ever added.
	 */
	private ArrayList<DataChangeListener<DirectionStep>> listeners;

	/**
	 * travel_mode must be present, since equals is called on it below. start_location and
	 * end_location need lat and lng, because getDouble's Double is unboxed into LatLng.
	 */
	DirectionStep(final JSONObject stepJsObj) {
		this.travelMode = stepJsObj.getString("travel_mode");

		this.instructions = stepJsObj.getString("raw_instructions");
		this.maneuverIcon = stepJsObj.getString("maneuver_icon");

		JSONObject distance = stepJsObj.getJSONObject("distance");
		this.distanceInMeter = distance.getInteger("value");

		JSONObject duration = stepJsObj.getJSONObject("duration");
		this.durationInSec = duration.getInteger("value");

		// Location.
		JSONObject startLocJson = stepJsObj.getJSONObject("start_location");
		startLocation = new LatLng(startLocJson.getDouble("lat"), startLocJson.getDouble("lng"));

		JSONObject endLocJson = stepJsObj.getJSONObject("end_location");
		endLocation = new LatLng(endLocJson.getDouble("lat"), endLocJson.getDouble("lng"));

		// Polyline point.
		JSONObject polyline = stepJsObj.getJSONObject("polyline");
		this.polyline = polyline.getString("points");
		this.polylinePoints = PolylineUtils.decode(this.polyline, 5);

		// These bounds cover only the start and end points, not the decoded polyline, so a curved
		// path can reach outside them.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(startLocation);
		builder.include(endLocation);
		bounds = builder.build();

		// Fares and transit detail.
		this.basicFareId = stepJsObj.getString("basic_fare_id");
		this.extraFares = DirectionFareEntity.parseJsonArray(stepJsObj.getJSONArray("extra_fares"));
		// transitDetail stays null for steps that are not TRANSIT.
		if (this.travelMode.equals(TravelModeTransit)) {
			JSONObject details = stepJsObj.getJSONObject("transit_details");
			transitDetail = new DirectionTransitDetail(details);
		}
		String currSelectedExtraFareId = stepJsObj.getString("selected_extra_fare_id");
		this.selectedExtraFareId = currSelectedExtraFareId;
	}

	/** 沒有指定的時候回傳null，找不到上一個時回傳null，如果list裡沒有step傳進來的step回傳null */
	public static DirectionStep getPreTransitStep(List<DirectionStep> list, DirectionStep step) {
		// indexOf relies on equals, which this class does not override, so step must be the same
		// instance held in the list.
		int stepIndex = list.indexOf(step);
		if (stepIndex < 0) {
			return null;
		}
		// Walks backwards so the nearest earlier transit step wins. Example: for WALK, T1, WALK,
		// T2 and the WALK at index 2, the result is T1.
		for (int i = stepIndex - 1; i >= 0; i--) {
			DirectionStep tmpStep = list.get(i);
			if (TravelModeTransit.equals(tmpStep.getTravelMode())) {
				return tmpStep;
			}
		}
		return null;
	}
	/** 沒有指定的時候回傳null，找不到下一個時回傳null，如果list裡沒有step傳進來的step回傳null */
	public static DirectionStep getNextTransitStep(List<DirectionStep> list, DirectionStep step) {
		int stepIndex = list.indexOf(step);
		if (stepIndex < 0) {
			return null;
		}
		// Walks forwards from the step; with the same example list, the result is T2.
		for (int i = stepIndex + 1; i < list.size(); i++) {
			DirectionStep tmpStep = list.get(i);
			if (TravelModeTransit.equals(tmpStep.getTravelMode())) {
				return tmpStep;
			}
		}
		return null;
	}

	/**
	 * Package-private; the owning route registers its fare listener here during its constructor.
	 */
	synchronized void addDataChangeListener(DataChangeListener<DirectionStep> listener) {
		if (this.listeners == null) {
			this.listeners = new ArrayList<>();
		}
		this.listeners.add(listener);
	}

	void removeDataChangeListener(DataChangeListener<DirectionStep> listener) {
		if (this.listeners == null) {
			return;
		}
		if (this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}
	}

	/**
	 * Snapshots the list under the lock and calls listeners outside it, so listeners may change
	 * the list while being notified.
	 */
	private void processEvent() {
		ArrayList<DataChangeListener<DirectionStep>> local = null;
		synchronized (this) {
			if (this.listeners == null) {
				return;
			}
			local = (ArrayList<DataChangeListener<DirectionStep>>) this.listeners.clone();
		}
		for (int i = 0; i < local.size(); i++) {
			DataChangeListener<DirectionStep> listener = local.get(i);
			listener.dataChanged(this);
		}
	}

	public int getDistanceInMeter() {
		return distanceInMeter;
	}

	public String getTravelMode() {
		return travelMode;
	}

	public int getDurationInSec() {
		return durationInSec;
	}

	public List<Point> getPoints() {
		return polylinePoints;
	}

	public LatLngBounds getBounds() {
		return bounds;
	}

	public String getBasicFareId() {
		return basicFareId;
	}

	/**
	 * Null when there are no extra fares or no selection; otherwise the result of looking up the
	 * selected id among extraFares.
	 */
	public DirectionFareEntity getSelectedExtraFare() {
		if (this.extraFares == null) {
			return null;
		}
		String currSelectedExtraFareId = this.selectedExtraFareId;
		if (currSelectedExtraFareId == null) {
			return null;
		}
		DirectionFareEntity foundFareEntity = DirectionFareEntity.findFareByFareId(this.extraFares, currSelectedExtraFareId);
		return foundFareEntity;
	}

	/**
	 * Notifies listeners on every call, even when the id is unchanged or null, so the route
	 * recomputes its fare each time.
	 */
	public void setSelectedExtraFareId(String selectedExtraFareId) {
		this.selectedExtraFareId = selectedExtraFareId;
		this.processEvent();
	}

	public List<DirectionFareEntity> getExtraFares() {
		return extraFares;
	}

	/**
	 * Starts from the drive icon, or the walk icon for WALKING. If maneuverIcon, with dashes
	 * turned into underscores (a-b becomes a_b), names a field of R.string, that resource id wins
	 * regardless of mode. Any reflection failure keeps the mode default.
	 */
	public int getManeuverIconId() {
		int resId = R.string.fa_vehicle_drive;
		if (TravelModeWalking.equals(this.travelMode)) {
			resId = R.string.fa_vehicle_walk;
		}
		if (TextUtils.isEmpty(this.maneuverIcon)) {
			return resId;
		}
		String maneuverCode = this.maneuverIcon.replace("-", "_");
		try {
			Field field = R.string.class.getDeclaredField(maneuverCode);
			int code = field.getInt(null);
			return code;
		} catch (Exception e) {
			//ignore
		}
		return resId;
	}

	public String getTravelModeName() {
		if (TravelModeWalking.equals(this.travelMode)) {
			return "步行";
		} else if (TravelModeDriving.equals(this.travelMode)) {
			return "驾车";
		}
		// TRANSIT and any unknown mode get an empty name.
		return "";
	}

	public CharSequence getInstructions() {
		return this.instructions;
	}

	@Override
	public String toString() {
		String str = "Step (Mode: " + travelMode + " Dis: " + distanceInMeter + " Dur: " + durationInSec;
		if (transitDetail != null) {
			str += " Detail: " + transitDetail;
		}
		str += ")";
		return str;
	}
}
