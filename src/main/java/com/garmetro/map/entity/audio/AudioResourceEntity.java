/*
 * Describes an audio file by its url, two size fields and a duration.
 */
package com.garmetro.map.entity.audio;

public class AudioResourceEntity {

    public String url;
    public int size;
    public double size_mb;
    public int duration;
}
