/*
 * Parses the transit_details of a TRANSIT step: headsign, stop count, headway, line, departure and
 * arrival stops and times, origin flags, and optional more_info, metadata and stations. more_info
 * and metadata are read only when their keys exist; stations is always a list. The icon getter
 * turns the line's vehicle icon name into an R.string field id by reflection, with a generic
 * fallback.
 */
package com.garmetro.map.entity.directions;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DirectionTransitDetail {
	private int numberOfStops;
	private int headway;
	private boolean isOriginArrival;
	private boolean isOriginDeparture;
	private DirectionStopEntity departureStop;
	private DirectionStopEntity arrivalStop;
	private DirectionTimeEntity arrivalTime;
	private DirectionTimeEntity departureTime;
	private DirectionLineEntity line;
	private String headSign;
	private MoreInfoEntity more_info;
	private List<MetadataEntity> metadata;
	private List<DirectionStationEntity> stations;

	private static final String TAG = "DirectionTransitDetail";

	/**
	 * departure_stop and arrival_stop must be present because DirectionStopEntity.parseJson
	 * dereferences its argument. Missing numeric and boolean keys default to 0 or false.
	 */
	public DirectionTransitDetail(JSONObject transitJson) {
		this.headSign = transitJson.getString("headsign");
		this.numberOfStops = transitJson.getIntValue("num_stops");
		this.headway = transitJson.getIntValue("headway");

		// Line entity
		this.line = DirectionLineEntity.parseJson(transitJson.getJSONObject("line"));

		// Departure and Arrival stop entity
		this.departureStop = DirectionStopEntity.parseJson(transitJson.getJSONObject("departure_stop"));
		this.arrivalStop = DirectionStopEntity.parseJson(transitJson.getJSONObject("arrival_stop"));
		this.arrivalTime = DirectionTimeEntity.parseJson(transitJson.getJSONObject("arrival_time"));
		this.departureTime = DirectionTimeEntity.parseJson(transitJson.getJSONObject("departure_time"));

		this.isOriginDeparture = transitJson.getBooleanValue("is_origin_departure");
		this.isOriginArrival = transitJson.getBooleanValue("is_origin_arrival");

		// more_info and metadata stay null when their keys are absent, so their getters may return
		// null.
		if (transitJson.containsKey("more_info")) {
			this.more_info = new MoreInfoEntity(transitJson.getJSONObject("more_info"));
		}

		if (transitJson.containsKey("metadata")) {
			JSONArray jArray = transitJson.getJSONArray("metadata");
			this.metadata = new ArrayList<>(jArray.size());
			for (int i = 0; i < jArray.size(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				MetadataEntity entity = new MetadataEntity(jObject);
				this.metadata.add(entity);
			}
		}

		// stations is never null: it is empty when the key is absent, and cleared on any mapping
		// failure so a partial list is never kept.
		List<DirectionStationEntity> stations = new ArrayList<>();
		try {
			JSONArray jsonArray = transitJson.getJSONArray("stations");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// Mapping is by field name, so the JSON keys name, sid, show_id and loc fill
					// the station's public fields of the same names.
					DirectionStationEntity directionStationEntity = jsonObject.toJavaObject(DirectionStationEntity.class);
					stations.add(directionStationEntity);
				}
			}
		} catch (Exception e) {
			CKUtil.logExceptionStacktrace(TAG, e);
			stations.clear();
		}
		this.stations = stations;
	}

	public boolean isOriginArrival() {
		return isOriginArrival;
	}

	public boolean isOriginDeparture() {
		return isOriginDeparture;
	}

	public DirectionStopEntity getDepartureStop() {
		return departureStop;
	}

	public DirectionStopEntity getArrivalStop() {
		return arrivalStop;
	}

	public String getHeadSign() {
		return headSign;
	}

	public int getHeadway() {
		return headway;
	}

	public int getNumberOfStops() {
		return numberOfStops;
	}

	public List<DirectionStationEntity> getStations() {
		return stations;
	}

	/**
	 * Dashes become underscores before the R.string field lookup; any lookup failure returns the
	 * generic vehicle icon.
	 */
	public int getVehicleTypeIconIdentifier() {
		String iconResName = line.getVehicle().getIcon().replace("-", "_");
		Class<R.string> resStringCls = R.string.class;
		try {
			Field field = resStringCls.getDeclaredField(iconResName);
			int id = field.getInt(null);
			return id;
		} catch (Exception e) {
			return R.string.fa_vehicle_other;
		}
	}

	public DirectionLineEntity getLine() {
		return line;
	}

	public DirectionTimeEntity getDepartureTime() {
		return departureTime;
	}

	public DirectionTimeEntity getArrivalTime() {
		return arrivalTime;
	}

	public String getVehicleTypeName() {
		return this.line.getVehicle().getName();
	}

	@Override
	public String toString() {
		return "<" + line.getName() + " (" + line.getShortName() + ") [" + departureStop.getName() + " - " + arrivalStop.getName() + "] Stops Count: " + numberOfStops + ">";
	}

	public MoreInfoEntity getMore_info() {
		return more_info;
	}

	public List<MetadataEntity> getMetadata() {
		return metadata;
	}

	/**
	 * key and value stay null when their keys are absent from the JSON.
	 */
	public static class MetadataEntity {
		public String key;
		public String value;

		MetadataEntity(JSONObject json) {
			if (json.containsKey("key")) {
				this.key = json.getString("key");
			}
			if (json.containsKey("value")) {
				this.value = json.getString("value");
			}
		}
	}

}
