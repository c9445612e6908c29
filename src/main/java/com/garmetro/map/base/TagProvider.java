package com.garmetro.map.base;

/**
 * A fragment that names the tag it is known by.
 */
public interface TagProvider {
    String getTagName();
}
