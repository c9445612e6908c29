package com.garmetro.map.entity.three_words;

import java.io.Serializable;

/**
 * Coordinates are floats, which keep only about seven significant digits.
 */
public class ThreeWordsEntity implements Serializable {
    public String words; // 地址码
    public String near; // 区域
    public float lat; // 纬度
    public float lng; // 经度
    public String areacode; // 区域码
    public String citycode; // 城市码
}
