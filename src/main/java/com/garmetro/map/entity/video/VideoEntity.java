/*
 * Plain data holder for one video's fields; all fields are public with no logic, and duration is
 * stored in whole seconds.
 */
package com.garmetro.map.entity.video;

public class VideoEntity {
    public String video_url;
    public String id;
    public String title;
    public String desc;
    public String subtitle;
    public String url;
    public int duration; // 视频时长，秒
    public String yt_id;
    public boolean is_yt;
    public String thumbnail;
    public int width;
    public int height;
    public int finish_sec;
    public double display_ar;
}
