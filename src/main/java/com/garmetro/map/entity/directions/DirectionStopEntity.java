/*
 * Holds a transit stop (name, code, platform, two ids and a location) that can only be created
 * through parseJson.
 */
package com.garmetro.map.entity.directions;

import com.alibaba.fastjson.JSONObject;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class DirectionStopEntity {
	private LatLng location;
	private String name;
	private String code;
	private String platform;
	private String tipId;
	private String showId;

	/**
	 * The location object is required because it is dereferenced; a missing lat or lng becomes 0
	 * through getDoubleValue. The string keys may be absent and then stay null.
	 */
	static DirectionStopEntity parseJson (JSONObject jsonObject) {
		String name = jsonObject.getString("name");
		String code = jsonObject.getString("code");
		String tipId = jsonObject.getString("tip_id");
		String platform = jsonObject.getString("platform");
		String showId = jsonObject.getString("show_id");

		JSONObject locJsonObject = jsonObject.getJSONObject("location");
		LatLng location = new LatLng(locJsonObject.getDoubleValue("lat"), locJsonObject.getDoubleValue("lng"));

		DirectionStopEntity result = new DirectionStopEntity(location, name, code, platform, tipId, showId);
		return result;
	}

	private DirectionStopEntity(LatLng location, String name, String code, String platform, String tipId, String showId) {
		this.location = location;
		this.name = name;
		this.code = code;
		this.platform = platform;
		this.tipId = tipId;
		this.showId = showId;
	}

	public LatLng getLocation() {
		return location;
	}

	/**
	 * A null name is returned as empty, so display text shows nothing instead of null.
	 */
	public String getName() {
		return name == null ? "" : name;
	}

	public String getCode() {
		return code;
	}

	public String getPlatform() {
		return platform;
	}

	public String getTipId() {
		return tipId;
	}

	public String getShowId() {
		return showId;
	}
}
