/*
 * A generic page of results with a page number, count, items, and has_more and can_resurf flags.
 */
package com.garmetro.map.entity;

import java.io.Serializable;
import java.util.List;

public class SurfResultBaseEntity<T> implements Serializable {
    public int page;
    public int count;
    public List<T> data;
    public boolean has_more;
    public boolean can_resurf;
}
