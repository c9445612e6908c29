/*
 * Static map helpers for the app's camera and hit-testing. They turn the rotated visible region
 * into an axis-aligned BoundingBox and frame an area or a city on either a CKMapContainer or a
 * CKMapboxMap. They also hit-test rendered features at a coordinate, register route sprite images
 * in a style, and build a camera update whose target is shifted by screen pixels. Coordinate
 * equality is judged on values scaled by 1e5 and truncated.
 */
package com.garmetro.map.mapbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.cache.BoundingBox;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.garmetro.map.mapbox.station.ClusterFeature;
import com.garmetro.map.mapbox.station.MapFeature;
import com.garmetro.map.utils.CKUtil;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.List;

public final class MapboxUtils {
    private static final String TAG = "CKMapboxUtils";

    private MapboxUtils() {
    }

    // 将屏幕可视范围转换成BoundingBox
    public static BoundingBox getVisibleBox(MapboxMap mapboxMap) {
        // nearLeft, nearRight, farLeft and farRight are the screen's bottom-left, bottom-right,
        // top-left and top-right corners as coordinates.
        VisibleRegion visibleRegion = mapboxMap.getProjection().getVisibleRegion();

        double left, top, right, bottom;

        // 此处考虑到旋转可视范围，计算实际的四个角经纬度
        double bearing = mapboxMap.getCameraPosition().bearing;
        // In each quarter of bearing, the branch picks the screen corner lying furthest west,
        // north, east and south. For example, at bearing 45 the bottom-left corner is the westmost
        // and the top-left the northmost, which matches the first branch. Bearing 90 exactly also
        // falls into the first branch.
        if (bearing <= 90) {
            left = visibleRegion.nearLeft.getLongitude();
            top = visibleRegion.farLeft.getLatitude();
            right = visibleRegion.farRight.getLongitude();
            bottom = visibleRegion.nearRight.getLatitude();
        } else if (bearing <= 180) {
            left = visibleRegion.nearRight.getLongitude();
            top = visibleRegion.nearLeft.getLatitude();
            right = visibleRegion.farLeft.getLongitude();
            bottom = visibleRegion.farRight.getLatitude();
        } else if (bearing <= 270) {
            left = visibleRegion.farRight.getLongitude();
            top = visibleRegion.nearRight.getLatitude();
            right = visibleRegion.nearLeft.getLongitude();
            bottom = visibleRegion.farLeft.getLatitude();
        } else {
            left = visibleRegion.farLeft.getLongitude();
            top = visibleRegion.farRight.getLatitude();
            right = visibleRegion.nearRight.getLongitude();
            bottom = visibleRegion.nearLeft.getLatitude();
        }
        // The arguments are in the order west longitude, north latitude, east longitude, south
        // latitude.
        return new BoundingBox(left, top, right, bottom);
    }

    // 判断某一经纬度是否包含在当前可视范围内
    private static boolean containsLatLng(MapboxMap mapboxMap, LatLng point) {
        boolean temp = false;
        // Tries each box returned by splitAsValidBoxes and stops at the first one that contains
        // the point; the result is false when none does or the list is empty.
        for (BoundingBox box : getVisibleBox(mapboxMap).splitAsValidBoxes()) {
            temp = box.containsPoint(point.getLatitude(), point.getLongitude());
            if (temp) {
                break;
            }
        }
        return temp;
    }

    // 获取当前地图缩放级别
    static int getZoomLevel(MapboxMap mapboxMap) {
        // Rounds half up to a whole level: 12.5 gives 13 and 12.49 gives 12.
        return (int) Math.round(mapboxMap.getCameraPosition().zoom);
    }

    // 显示区域的算法
    public static void showAreaMap(AreaEntity area, CKMapContainer mapView) {
        if (area == null || mapView == null) {
            return;
        }

        // A preset area camera wins over city-based framing; the camera goes one level out, so
        // extra_zoom 10 gives zoom 9, with north up and no tilt.
        if (area.extra_zoom > 0) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(area.extra_lat, area.extra_lng))
                    .bearing(0.0)
                    .tilt(0.0)
                    .zoom(area.extra_zoom - 1)
                    .build();
            mapView.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        } else {
            // A single visible city is centred at its minzoom minus one instead of being fitted as
            // bounds.
            if (area.getVisibleCities().size() == 1) {
                CityEntity city = area.getVisibleCities().get(0);
                CameraPosition position = new CameraPosition.Builder()
                        .target(new LatLng(city.lat, city.lng))
                        .bearing(0.0)
                        .tilt(0.0)
                        .zoom(city.minzoom - 1)
                        .build();
                mapView.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            } else {
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                for (CityEntity city : area.getVisibleCities()) {
                    boundsBuilder.include(new LatLng(city.lat, city.lng));
                }
                // Fits every visible city with padding of 30, 70, 30 and 100 dp converted to px,
                // given as left, top, right and bottom; the larger bottom padding leaves room at
                // the foot of the screen.
                mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                        CKUtil.dip2px(30),
                        CKUtil.dip2px(70),
                        CKUtil.dip2px(30),
                        CKUtil.dip2px(100)));
            }
        }
    }

    /**
     * Centres on the city at just above its maxzoom, for example maxzoom 14 gives 14.1, and resets
     * bearing and tilt. requireAnimate chooses between an animated move and an immediate jump.
     */
    public static void setMapToCityView(CityEntity city, CKMapContainer mapView, boolean requireAnimate) {
        if (city == null || mapView == null) {
            return;
        }

        // 动画效果
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(city.lat, city.lng))
                .zoom(city.maxzoom + 0.1)
                .bearing(0.0)
                .tilt(0.0)
                .build();
        if (requireAnimate) {
            mapView.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        } else {
            mapView.setCameraPosition(position);
        }
    }

    /**
     * showAreaMap for the older map (CKMapboxMap, activity/MainActivity): the same framing.
     */
    public static void showAreaMap(AreaEntity area, CKMapboxMap mapboxMap) {
        if (area == null || mapboxMap == null) {
            return;
        }
        if (area.extra_zoom > 0) {
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(area.extra_lat, area.extra_lng)).bearing(0.0).tilt(0.0).zoom(area.extra_zoom - 1).build()));
        } else if (area.getVisibleCities().size() == 1) {
            CityEntity city = area.getVisibleCities().get(0);
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(city.lat, city.lng)).bearing(0.0).tilt(0.0).zoom(city.minzoom - 1).build()));
        } else {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (CityEntity city : area.getVisibleCities()) {
                boundsBuilder.include(new LatLng(city.lat, city.lng));
            }
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                    CKUtil.dip2px(30), CKUtil.dip2px(70), CKUtil.dip2px(30), CKUtil.dip2px(100)));
        }
    }

    /**
     * setMapToCityView for the older map (CKMapboxMap, activity/MainActivity): the same camera.
     */
    public static void setMapToCityView(CityEntity city, CKMapboxMap mapboxMap, boolean requireAnimate) {
        if (city == null || mapboxMap == null) {
            return;
        }
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(city.lat, city.lng)).zoom(city.maxzoom + 0.1).bearing(0.0).tilt(0.0).build();
        if (requireAnimate) {
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        } else {
            mapboxMap.setCameraPosition(position);
        }
    }

    /**
     * queryFeatureByLatLng for the older map (CKMapboxMap, activity/MainActivity): the last
     * feature rendered at the point that converts to a MapFeature2, else null.
     */
    public static MapFeature2 queryFeatureByLatLng(CKMapboxMap mapboxMap, LatLng point) {
        PointF screenPoint = mapboxMap.getProjection().toScreenLocation(point);
        // A zero-size rectangle at the projected point queries only what is drawn at that pixel.
        // Unlike the MapboxMap overload below, no favorite-cluster pass is made first.
        List<Feature> features = mapboxMap.queryRenderedFeatures(new RectF(screenPoint.x, screenPoint.y, screenPoint.x, screenPoint.y));
        for (int i = features.size() - 1; i >= 0; i--) {
            MapFeature mapFeature = MapFeature.createFeatureProperties(features.get(i));
            if (mapFeature instanceof MapFeature2) {
                return (MapFeature2) mapFeature;
            }
        }
        return null;
    }

    /**
     * Runs two passes over the features rendered at the tapped pixel. The first pass checks only
     * the favorite cluster layer, so a cluster wins even when other features overlap it. The
     * second pass checks every layer. Each pass scans from the end of the result list; null means
     * nothing matched.
     */
    public static MapFeature2 queryFeatureByLatLng(MapboxMap mapboxMap, LatLng point) {
        // 坐标转换
        PointF screenPoint = mapboxMap.getProjection().toScreenLocation(point);

        // 查询收藏点
        List<Feature> features = mapboxMap.queryRenderedFeatures(screenPoint, FavoriteLayer.clusteredLayerId);
        for (int i = features.size() - 1; i >= 0; i--) {
            Feature feature = features.get(i);
            // Returns null for any feature that is not a favorite cluster, so the scan moves on.
            ClusterFeature clusterFeature = MapFeature.createFavoriteClusterFeatureProperties(feature);
            if (clusterFeature != null) {
                return clusterFeature;
            }
        }

        // 查询其它
        features = mapboxMap.queryRenderedFeatures(screenPoint);
        // Features that don't convert to a MapFeature2 are skipped.
        for (int i = features.size() - 1; i >= 0; i--) {
            Feature feature = features.get(i);
            new StringBuilder("onCKMapClick: queryRenderedFeatures= ").append(feature.toJson());
            MapFeature mapFeature = MapFeature.createFeatureProperties(feature);
            if (mapFeature instanceof MapFeature2) {
                return (MapFeature2) mapFeature;
            }
        }

        return null;
    }

    public static void addRouteLineSpriteImageToMap(Style style) {
        int width = 8;
        // The 8 dp glyph size is converted to pixels, and the padding is twice that value; at a
        // density of 2 that gives 16 px and 32 px.
        width = CKUtil.dip2px(width);
        int padding = Math.round(width * 2);
        String res = CKMapApplication.getContext().getString(R.string.fa_angle_right_custom_offset);
        Bitmap bitmap = CKUtil.fontAwesomeTextAsBitmap(res, width, Color.WHITE, padding, width);
        // Route line layers have to refer to this same image id to use the arrow sprite.
        style.addImage("line_sprite_name", bitmap);
    }

    public static void addRouteStationSpriteImageToMap(Style style) {
        Bitmap bitmap = BitmapFactory.decodeResource(CKMapApplication.getContext().getResources(),
                R.drawable.route_map_station_icon);
        // Registered under the id "station_icon", which route station layers have to use.
        style.addImage("station_icon", bitmap);
    }

    /**
     * The shifted target is worked out only when the map applies the update, using the projection
     * at that moment.
     */
    public static CameraUpdate newCameraPositionUpdateWithOffset(
            CameraPosition cameraPosition, float screenOffsetX, float screenOffsetY) {
        return new CameraOffset(cameraPosition, screenOffsetX, screenOffsetY);
    }

    // 以屏幕像素偏移目标点的相机更新
    static final class CameraOffset implements CameraUpdate {

        /**
         * Pixel offsets added to the target's screen position, plus the camera whose zoom, bearing
         * and tilt are kept.
         */
        private float offsetX, offsetY;
        private CameraPosition position;

        private CameraOffset(CameraPosition position, float offsetX, float offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.position = position;
        }

        @Override
        public final CameraPosition getCameraPosition(MapboxMap mapboxMap) {
            // Projects the target to the screen, adds the offsets, and projects back. With offsetY
            // 100 the new centre is 100 px below the original target, so the original target ends
            // up 100 px above the screen centre.
            Projection projection = mapboxMap.getProjection();
            PointF offsetPoint = projection.toScreenLocation(position.target);
            offsetPoint.x += offsetX;
            offsetPoint.y += offsetY;

            LatLng latLng = projection.fromScreenLocation(offsetPoint);
            // If the reverse projection returns null, the original target is kept. The builder
            // copies every other property from position.
            return new CameraPosition.Builder(position)
                    .target(latLng == null ? position.target : latLng)
                    .build();
        }
    }

    /**
     * Two points count as equal when both coordinates agree in their first five decimal places,
     * about one metre. For example, 31.123456 and 31.123459 both give 3112345.
     */
    public static boolean equals(LatLng point1, LatLng point2) {
        int lat1 = latLngE5(point1.getLatitude());
        int lng1 = latLngE5(point1.getLongitude());
        int lat2 = latLngE5(point2.getLatitude());
        int lng2 = latLngE5(point2.getLongitude());
        return lat1 == lat2 && lng1 == lng2;
    }

    public static int latLngE5(double value) {
        // The cast truncates toward zero, so -0.000009 and 0.000009 both give 0. Values up to ±180
        // scale to ±18,000,000, which fits in an int.
        return (int) (value * 1E5d);
    }
}
