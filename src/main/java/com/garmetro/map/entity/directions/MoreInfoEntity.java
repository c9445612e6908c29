/*
 * Holds a more_info object: its path, its name and its params flattened into a string map.
 */
package com.garmetro.map.entity.directions;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

public class MoreInfoEntity {
	public String path;
	public String name;
	public HashMap<String, String> params;

	MoreInfoEntity(JSONObject jsonObj) {
		this.path = jsonObj.getString("path");
		this.name = jsonObj.getString("name");

		this.params = new HashMap<>();
		JSONObject paramJsonObj = jsonObj.getJSONObject("params");
		// Each value is stored through String.valueOf, so numbers become text and a JSON null
		// becomes the text null. The params object must be present, since its key set is read.
		for(String key : paramJsonObj.keySet()) {
			Object valueObj = paramJsonObj.get(key);
			this.params.put(key, String.valueOf(valueObj));
		}
	}
}
