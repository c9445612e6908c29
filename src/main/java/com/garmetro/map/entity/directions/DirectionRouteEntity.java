/*
 * Parses one route from a directions JSON object into map-ready data: decoded overview points,
 * bounds, totals and steps from the first leg, and fare objects. The constructor registers
 * stepListener on every parsed DirectionStep. When a step's selected extra fare changes, the route
 * re-sums its total fare from the basic fares plus each step's selected extra fare. It then
 * notifies its own listeners. Walking distance is computed lazily from the steps and cached in a
 * field that starts at a sentinel.
 */
package com.garmetro.map.entity.directions;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.entity.DataChangeListener;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.TimeUtil;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class DirectionRouteEntity {
	/**
	 * Mode value for which toString also prints every step; elsewhere mode is only stored.
	 */
	private static final int MODE_PUBLIC_TRANSPORTATION = 2;
	/**
	 * Sentinel meaning walkingDistance has not been computed yet; getWalkingDistance replaces it
	 * on its first call.
	 */
	private static final int INVALID = -1;
	public int index;
	private int mode;
	private String overviewPolyline;
	private List<Point> overviewPoints;
	private LatLng northeastLatLng;
	private LatLng southwestLatLng;
	private String summary;
	private List<DirectionStep> steps;
	private int durationInSec;
	private int distanceInMeter;
	private int walkingDistance = INVALID;
	private String startAddress;
	private String endAddress;
	/**
	 * Subset of steps whose travel mode is TRANSIT, kept in the same order as steps and filled by
	 * the constructor.
	 */
	private List<DirectionStep> transitSteps = new ArrayList<>();
	private DirectionTimeEntity arrivalTime;
	private DirectionTimeEntity departureTime;
	private List<String> tags = new ArrayList<>();
	private DirectionFareEntity fare;
	private List<DirectionFareEntity> basicFares;

	/**
	 * Created lazily on the first add; null means no listener was ever registered.
	 */
	private ArrayList<DataChangeListener<DirectionRouteEntity>> listeners;

	/**
	 * Required keys are overview_polyline.points and at least one entry in legs, whose
	 * distance.value, duration.value and steps must exist. fastjson returns null for an absent
	 * object and getInteger's Integer is unboxed here, so a missing one throws.
	 */
	DirectionRouteEntity(final JSONObject directionJson, int mode, int index) {
		super();
		this.mode = mode;
		this.index = index;

		// Overview path data
		JSONObject overviewPolylineJson = directionJson.getJSONObject("overview_polyline");
		String enOverviewPoly = overviewPolylineJson.getString("points");
		overviewPolyline = enOverviewPoly;
		// Precision 5 decodes the standard encoded polyline format, whose coordinates are scaled
		// by 1e5.
		overviewPoints = PolylineUtils.decode(enOverviewPoly, 5);

		// Bounds
		JSONObject bounds = directionJson.getJSONObject("bounds");
		// Bounds are optional; when absent, both corner fields stay null.
		if (bounds != null) {
			JSONObject northeast = bounds.getJSONObject("northeast");
			JSONObject southwest = bounds.getJSONObject("southwest");
			northeastLatLng = new LatLng(northeast.getDoubleValue("lat"), northeast.getDoubleValue("lng"));
			southwestLatLng = new LatLng(southwest.getDoubleValue("lat"), southwest.getDoubleValue("lng"));
		}

		// Summary
		summary = directionJson.getString("summary");

		JSONArray tagsJarray = directionJson.getJSONArray("tags");
		if (tagsJarray != null) {
			// Tag entries that are not strings are skipped, not converted.
			for (Object item : tagsJarray) {
				if (item instanceof String) {
					tags.add((String) item);
				}
			}
		}

		// Leg
		JSONArray legs = directionJson.getJSONArray("legs");
		// Only the first leg is read; distance, duration and steps of any later legs are ignored.
		JSONObject legsObject = legs.getJSONObject(0);
		JSONObject dis = legsObject.getJSONObject("distance");
		distanceInMeter = dis.getInteger("value");
		JSONObject duration = legsObject.getJSONObject("duration");
		durationInSec = duration.getInteger("value");
		startAddress = legsObject.getString("start_address");
		endAddress = legsObject.getString("end_address");
		// Steps
		steps = new ArrayList<>();
		JSONArray stepsJson = legsObject.getJSONArray("steps");
		for (int i = 0; i < stepsJson.size(); i++) {
			DirectionStep stepEntity = new DirectionStep(stepsJson.getJSONObject(i));
			steps.add(stepEntity);
			if (DirectionStep.TravelModeTransit.equals(stepEntity.getTravelMode())) {
				transitSteps.add(stepEntity);
			}
			// This works because field initializers, including stepListener, run before the
			// constructor body, so the listener is already non-null here.
			stepEntity.addDataChangeListener(this.stepListener);
		}
		// Either time may be null when the leg omits it, since DirectionTimeEntity.parseJson
		// returns null for a null object.
		arrivalTime = DirectionTimeEntity.parseJson(legsObject.getJSONObject("arrival_time"));
		departureTime = DirectionTimeEntity.parseJson(legsObject.getJSONObject("departure_time"));

		// parse fare object
		fare = DirectionFareEntity.parseJson(directionJson.getJSONObject("fare"));
		// If fare or basicFares ends up null, stepListener does no recalculation and fires no
		// route event.
		basicFares = DirectionFareEntity.parseJsonArray(directionJson.getJSONArray("basic_fares"));
	}

	/**
	 * Synchronized so an add cannot race with the snapshot taken in processEvent.
	 */
	public synchronized void addDataChangeListener(DataChangeListener<DirectionRouteEntity> listener) {
		if (this.listeners == null) {
			this.listeners = new ArrayList<>();
		}
		this.listeners.add(listener);
	}

	public void removeDataChangeListener(DataChangeListener<DirectionRouteEntity> listener) {
		if (this.listeners == null) {
			return;
		}
		if (this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}
	}

	/**
	 * Copies the listener list under the lock and calls listeners outside it, so a listener that
	 * adds or removes listeners during its callback does not disturb the loop in progress.
	 */
	private void processEvent() {
		ArrayList<DataChangeListener<DirectionRouteEntity>> local = null;
		synchronized (this) {
			if (this.listeners == null) {
				return;
			}
			local = (ArrayList<DataChangeListener<DirectionRouteEntity>>) this.listeners.clone();
		}
		for (int i = 0; i < local.size(); i++) {
			DataChangeListener<DirectionRouteEntity> listener = local.get(i);
			listener.dataChanged(this);
		}
	}

	/**
	 * Recomputes the total on any step change: the sum of all basic fare values plus the selected
	 * extra fare of each step that has one. Example: basic fares 2.0 and 3.0, one step with
	 * selected extra 1.5 and another with none, gives 6.5. That value is written into fare before
	 * route listeners are notified.
	 */
	private DataChangeListener<DirectionStep> stepListener = new DataChangeListener<DirectionStep>() {
		@Override
		public void dataChanged(DirectionStep data) {
			if (DirectionRouteEntity.this.fare == null) {
				return;
			}
			if (DirectionRouteEntity.this.basicFares == null) {
				return;
			}
			float fareFloatValue = 0f;
			for (DirectionFareEntity fareEntity : basicFares) {
				fareFloatValue += fareEntity.getValue();
			}
			for (DirectionStep dirStep : DirectionRouteEntity.this.steps) {
				DirectionFareEntity currExtraFare = dirStep.getSelectedExtraFare();
				if (currExtraFare != null) {
					fareFloatValue += currExtraFare.getValue();
				}
			}
			DirectionRouteEntity.this.fare.setValue(fareFloatValue);
			processEvent();
		}
	};

	/**
	 * Linear search that returns the first fare with a matching id, or null. basicFareId must be
	 * non-null because equals is called on it.
	 */
	public DirectionFareEntity getBasicFareByBasicFareId(String basicFareId) {
		if (this.basicFares == null) {
			return null;
		}
		for (DirectionFareEntity fareEntity : this.basicFares) {
			if (basicFareId.equals(fareEntity.getFareId())) {
				return fareEntity;
			}
		}
		return null;
	}

	public LatLng getNortheastLatLng() {
		return northeastLatLng;
	}

	public LatLng getSouthwestLatLng() {
		return southwestLatLng;
	}

	public List<DirectionStep> getSteps() {
		return steps;
	}

	/**
	 * Empty string when there is no fare; getFormattedSummaryText then leaves out the fare part.
	 */
	public String getFare() {
		if (fare == null) {
			return "";
		}
		return fare.getFare();
	}

	public DirectionFareEntity getFareEntity() {
		return fare;
	}

	public String getSummary() {
		return summary == null ? "" : summary;
	}

	/**
	 * Builds duration, then a separator with the walking label and distance, then a separator with
	 * the fare text. The walking part is dropped when walking distance is 0, and the fare part
	 * when the fare text is empty.
	 */
	public String getFormattedSummaryText() {
		StringBuilder sb = new StringBuilder();
		String formattedTime = TimeUtil.getFormattedTime(this.getDurationInSec());
		sb.append(formattedTime);

		int walkingDis = this.getWalkingDistance();
		if (walkingDis > 0) {
			String formattedDis = CKUtil.getFormattedChineseDistance(walkingDis);
			sb.append(" · ").append("步行").append(formattedDis);
		}

		String formattedFare = this.getFare();
		if (!TextUtils.isEmpty(formattedFare)) {
			sb.append(" · ").append(formattedFare);
		}

		return sb.toString();
	}

	public int getDurationInSec() {
		return durationInSec;
	}

	public int getDistanceInMeter() {
		return distanceInMeter;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public String getEndAddress() {
		return endAddress;
	}

	public DirectionTimeEntity getDepartureTime() {
		return departureTime;
	}

	public DirectionTimeEntity getArrivalTime() {
		return arrivalTime;
	}

	public List<DirectionStep> getTransitSteps() {
		return transitSteps;
	}

	public List<String> getTags() {
		return tags;
	}

	@Override
	public String toString() {
		String str = "Mode: " + mode + " Seconds: " + durationInSec + " Meters: " + distanceInMeter + " walkingDistance: " + walkingDistance + " Tag: " + tags;
		if (mode == MODE_PUBLIC_TRANSPORTATION) {
			for (DirectionStep step : steps) {
				str += "\n\t" + step;
			}
		}
		str += "\n";
		return str;
	}

	public List<Point> getOverviewPoints() {
		return overviewPoints;
	}

	/**
	 * Lazily sums distanceInMeter over WALKING steps and caches the result. Example: WALKING 300,
	 * TRANSIT 5000, WALKING 200 gives 500. A total of 0 is cached too, so later calls do not
	 * rescan.
	 */
	public int getWalkingDistance() {
		if (this.walkingDistance == INVALID) {
			List<DirectionStep> steps = this.getSteps();
			int total = 0;
			for (DirectionStep step : steps) {
				if (DirectionStep.TravelModeWalking.equals(step.getTravelMode())) {
					total += step.getDistanceInMeter();
				}
			}
			this.walkingDistance = total;
		}
		return this.walkingDistance;
	}

}
