/*
 * Plain holder for a station, filled by field-name JSON mapping in DirectionTransitDetail.
 */
package com.garmetro.map.entity.directions;

public class DirectionStationEntity {
	public String name;
	public String sid;
	public String show_id;
	public LocEntity loc;

	public static class LocEntity {
		public double lat;
		public double lng;
	}
}
