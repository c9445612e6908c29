/*
 * Holds one time value from directions JSON (display text, zone name, numeric value and offset),
 * created only through parseJson.
 */
package com.garmetro.map.entity.directions;

import com.alibaba.fastjson.JSONObject;

public class DirectionTimeEntity {
	private String time;
	private String timeZone;
	private int value;
	private int timeZoneOffset;

	/**
	 * Returns null for a null object, so optional times stay null; missing numbers become 0
	 * through getIntValue.
	 */
	public static DirectionTimeEntity parseJson (JSONObject jsonObj) {
		if (jsonObj == null) {
			return null;
		}

		String time = jsonObj.getString("text");
		String timeZone = jsonObj.getString("time_zone");
		int timeValue = jsonObj.getIntValue("value");
		int timeZoneOffset = jsonObj.getIntValue("time_zone_offset");

		DirectionTimeEntity result = new DirectionTimeEntity(time, timeZone, timeValue, timeZoneOffset);
		return result;
	}

	private DirectionTimeEntity(String time, String timeZone, int value, int timeZoneOffset) {
		this.time = time;
		this.timeZone = timeZone;
		this.value = value;
		this.timeZoneOffset = timeZoneOffset;
	}

	public String getTime() {
		return this.time;
	}

	public int getValue() {return this.value; }

	public int getTimeZoneOffset() {
		return this.timeZoneOffset;
	}
}
