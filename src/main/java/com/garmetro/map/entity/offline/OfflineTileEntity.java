/*
 * Describes one downloadable offline map tile as read from JSON: its zoom range, bounds, center
 * and the zip source to fetch. Location tests go through a BoundingBox that is built from bounds
 * on first use and then cached. City tests compare citycode, and equality and hashing use tile_id
 * alone.
 */
package com.garmetro.map.entity.offline;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.cache.BoundingBox;

import java.util.Arrays;

public class OfflineTileEntity {

    public String tile_id;
    public String name;
    public String citycode;
    public int version;
    public int popular;
    public double minzoom;
    public double maxzoom;
    public Bounds bounds;
    public double[] center;
    public double target_zoom;
    public Source zip;

    /**
     * Cache for getCKBoundingBox. It is built once and never rebuilt, so later changes to bounds
     * are not picked up.
     */
    private BoundingBox ckBoundingBox;

    public static class Bounds {
        public double left;
        public double top;
        public double right;
        public double bottom;
    }

    public static class Source {
        public String tile_url;
        public long tile_size_kb;

        /**
         * Converts kilobytes to bytes, e.g. 250 KB gives 256000 bytes.
         */
        public long getTileSizeInByte() {
            return tile_size_kb * 1024;
        }

        @Override
        public String toString() {
            return "Source{" +
                    "tile_url='" + tile_url + '\'' +
                    ", tile_size_kb=" + tile_size_kb +
                    '}';
        }
    }

    public boolean containsLatLng(double lat, double lng) {
        // The point matches if any box that splitAsValidBoxes returns contains it; if no box is
        // returned, the result is false.
        for (BoundingBox box : getCKBoundingBox().splitAsValidBoxes()) {
            if (box.containsPoint(lat, lng)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsCity(String cityCode) {
        // A null or empty code never matches, even when citycode is also empty.
        return !TextUtils.isEmpty(cityCode) && cityCode.equals(this.citycode);
    }

    @JSONField(serialize = false)
    public BoundingBox getCKBoundingBox() {
        if (ckBoundingBox == null) {
            ckBoundingBox = new BoundingBox(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        return ckBoundingBox;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OfflineTileEntity that = (OfflineTileEntity) o;

        // Only tile_id decides equality, so two entries for the same tile with different versions
        // are equal. tile_id must be non-null.
        return tile_id.equals(that.tile_id);
    }

    @Override
    public int hashCode() {
        return tile_id.hashCode();
    }

    @Override
    public String toString() {
        return "OfflineTileEntity{" +
                "tile_id='" + tile_id + '\'' +
                ", name='" + name + '\'' +
                ", citycode='" + citycode + '\'' +
                ", version=" + version +
                ", popular=" + popular +
                ", minzoom=" + minzoom +
                ", maxzoom=" + maxzoom +
                ", bounds='" + bounds + '\'' +
                ", center=" + Arrays.toString(center) +
                ", target_zoom=" + target_zoom +
                ", zip=" + zip +
                '}';
    }
}
