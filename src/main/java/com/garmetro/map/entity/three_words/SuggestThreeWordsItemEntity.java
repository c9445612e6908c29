/*
 * Serializable holder for one suggestion entry; every field is a public string with no parsing or
 * validation.
 */
package com.garmetro.map.entity.three_words;

import java.io.Serializable;

public class SuggestThreeWordsItemEntity implements Serializable {
    public String areacode;
    public String areaname;
    public String dist;
    public String id;
    public String near;
    public String words;
}
