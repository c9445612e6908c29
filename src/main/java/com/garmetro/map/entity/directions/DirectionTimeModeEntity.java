/*
 * Public-field holder for a timestamp, zone offset, chosen time mode and allowed modes.
 */
package com.garmetro.map.entity.directions;

import java.util.List;

public class DirectionTimeModeEntity {
	public long timestamp;
	public long time_zone_offset;
	public String time_mode;
	public List<String> valid_modes;
}
