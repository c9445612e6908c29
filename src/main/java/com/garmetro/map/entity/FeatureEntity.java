/*
 * A GeoJSON-style POI feature: properties hold ids, names, codes and type, and geometry holds
 * coordinates in longitude-then-latitude order. Static factories build features for the user's
 * position, a map POI or a user-picked point, and groupEntitiesByCity orders a collection by
 * closeness to the current map city. City and area names are filled through AreasManager on demand
 * and written back into properties. Most type tests go through the resolved PoiTypesEntity, and
 * product lists are hidden whenever WeChat is unavailable. Identity is the properties id, so any
 * feature that is hashed or compared needs a non-null id.
 */
package com.garmetro.map.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.mapbox.station.PoiFeature;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.utils.CKUtil;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class FeatureEntity implements Serializable {

    /**
     * Created eagerly so the factories below can write straight into properties and geometry
     * without allocating them first.
     */
    public PoiPropertiesEntity properties = new PoiPropertiesEntity();
    public GeometryEntity geometry = new GeometryEntity();
    /**
     * Raw product list from JSON; read it through getProducts, which hides it when WeChat is
     * unavailable.
     */
    public List<ProductEntity> products;

    /**
     * Cache of the products whose is_general flag is false, built on the first call to
     * getPoiBindingProducts.
     */
    private List<ProductEntity> poiBindingProducts;

    /**
     * Builds the user's-location feature with the fixed id and type "myLocation" in the current
     * map city; lat and lng are narrowed to float, which keeps about seven significant digits.
     */
    public static FeatureEntity MyLocationEntity(double lat, double lng) {
        FeatureEntity entity = new FeatureEntity();
        entity.properties.title = "我的位置";
        entity.properties.id = "myLocation";
        entity.properties.type = "myLocation";
        String mapModeCityCode = MainMapStatusManager.getMapModeCityCode();
        entity.properties.citycode = mapModeCityCode;
        entity.properties.areacode = AreasManager.getAreaCode(mapModeCityCode);
        entity.geometry = new GeometryEntity((float) lat, (float) lng);
        return entity;
    }

    /**
     * Copies name, type, id and codes from a map PoiFeature; its double coordinates are narrowed
     * to float.
     */
    public static FeatureEntity createFeatureEntity(PoiFeature feature) {
        FeatureEntity entity = new FeatureEntity();
        Point p = feature.getGeometry();
        entity.geometry = new GeometryEntity((float) p.latitude(), (float) p.longitude());
        entity.properties.title = feature.getName();
        entity.properties.type = feature.getType();
        entity.properties.id = feature.getPid();
        entity.properties.citycode = feature.getCityCode();
        entity.properties.areacode = feature.getAreaCode();
        return entity;
    }

    /**
     * Id suffix that isFromFeatureProperties tests for.
     */
    private static final String FeaturePropertiesIdSuffix = ".FeatureProperties";


    /**
     * 创建自定义位置POI 的entity
     * @param citycode point 所在的cityCode，可以为空，为空时使用当前地图城市
     */
    public static FeatureEntity CustomLocationPoiEntity(float lat, float lng, String citycode) {
        FeatureEntity poi = new FeatureEntity();

        // The title is the formatted coordinate text and the id is a random UUID with its dashes
        // removed (32 hex digits), so two custom points at the same place are still distinct
        // features.
        poi.properties.title = CKUtil.latLngToDisplayFormatString(lat, lng);
        poi.properties.id = UUID.randomUUID().toString().replace("-", "");

        // Index 1 holds latitude and index 0 longitude, matching getLatLng.
        poi.geometry.coordinates[1] = lat;
        poi.geometry.coordinates[0] = lng;
        poi.properties.zoom = 16;
        poi.properties.maxzoom = 20;

        if (TextUtils.isEmpty(citycode)) {
            citycode = MainMapStatusManager.getMapModeCityCode();
        }
        poi.properties.citycode = citycode;
        poi.properties.areacode = AreasManager.getAreaCode(citycode);
        poi.properties.type = "custom_poi";
        return poi;
    }

    public static boolean isValid(FeatureEntity entity) {
        if (entity == null) {
            return false;
        }

        // Side effect: a missing areacode is derived from citycode and kept, so this check also
        // fills in the entity.
        if (TextUtils.isEmpty(entity.properties.areacode))
            entity.properties.areacode = AreasManager.getAreaCode(entity.properties.citycode);

        return !TextUtils.isEmpty(entity.properties.areacode);
    }

    /**
     * English name first, then the local name, and null when both are empty;
     * getNameForDirectionGuide below uses the reverse order and falls back to title.
     */
    public String getNameForLocal() {
        if (!TextUtils.isEmpty(properties.title_en)) {
            return properties.title_en;
        } else if (!TextUtils.isEmpty(properties.title_local)) {
            return properties.title_local;
        } else {
            return null;
        }
    }

    public String getNameForDirectionGuide() {
        if (!TextUtils.isEmpty(properties.title_local)) {
            return properties.title_local;
        } else if (!TextUtils.isEmpty(properties.title_en)) {
            return properties.title_en;
        } else {
            return properties.title;
        }
    }

    public FeatureEntity updateTitle(String title) {
        this.properties.title = title;
        return this;
    }

    /**
     * Sets all four fields even for an unknown code, storing whatever AreasManager returns;
     * setCityCode below ignores empty or unknown codes instead.
     */
    public FeatureEntity updateCityCode(String cityCode) {
        this.properties.citycode = cityCode;
        this.properties.cityname = AreasManager.getCityName(cityCode);
        this.properties.areacode = AreasManager.getAreaCode(cityCode);
        this.properties.areaname = AreasManager.getAreaName(this.properties.areacode);
        return this;
    }

    @JSONField(serialize = false)
    public List<ProductEntity> getPoiBindingProducts() {
        // Without WeChat or without products the result is null before the cache is consulted.
        if (getProducts() == null) {
            return null;
        }
        // Once built, the cache is reused even if products is later replaced.
        if (poiBindingProducts != null) {
            return poiBindingProducts;
        }

        // products and getProducts are the same list here, since getProducts just returned
        // non-null.
        poiBindingProducts = new ArrayList<>(products.size());

        for (ProductEntity p : getProducts()) {
            if (!p.is_general) {
                poiBindingProducts.add(p);
            }
        }

        return poiBindingProducts;
    }

    /**
     * 如果用户的手机没有安装微信，则getProducts()永远返回null
     */
    @JSONField(serialize = false)
    public List<ProductEntity> getProducts() {
        if (WeChatManager.isWechatAvailable()) {
            // 有微信才显示相关的products参数
            return products;
        } else {
            return null;
        }
    }

    @JSONField(serialize = false)
    public boolean isProductsEmpty() {
        return getProducts() == null || getProducts().isEmpty();
    }

    @JSONField(serialize = false)
    public boolean hasProduct() {
        return !isProductsEmpty();
    }

    @JSONField(serialize = false)
    public boolean isFromFeatureProperties() {
        // Requires a non-null id.
        return properties.id.endsWith(FeaturePropertiesIdSuffix);
    }

    @JSONField(serialize = false)
    public String getAreaCode() {
        return properties.areacode;
    }

    @JSONField(serialize = false)
    public String getAreaName() {
        // Looked up once and stored back into properties, so later calls skip AreasManager;
        // getCityName does the same for cityname.
        if (TextUtils.isEmpty(properties.areaname)) {
            properties.areaname = AreasManager.getAreaName(properties.areacode);
        }
        return properties.areaname;
    }

    @JSONField(serialize = false)
    public String getCityCode() {
        return properties.citycode;
    }

    @JSONField(serialize = false)
    public String getCityName() {
        if (TextUtils.isEmpty(properties.cityname)) {
            properties.cityname = AreasManager.getCityName(properties.citycode);
        }
        return properties.cityname;
    }

    @JSONField(serialize = false)
    public String getLocationText() {

        CityEntity cityEntity = AreasManager.getCityEntity(properties.citycode);
        AreaEntity areaEntity;
        // Same rule as BriefPoiEntity.getLocationText: the city name unless the city is unknown or
        // has status 30, else the area name, else an empty string.
        if (cityEntity != null && cityEntity.status != 30) {
            return cityEntity.city;
        } else {
            areaEntity = AreasManager.getAreaEntity(properties.areacode);
            return areaEntity == null ? "" : areaEntity.area;
        }
    }

    @JSONField(serialize = false)
    public LatLng getLatLng() {
        return new LatLng(geometry.coordinates[1], geometry.coordinates[0]);
    }


    @JSONField(serialize = false)
    public PoiTypesEntity getPoiTypesEntity() {
        return properties.getPoiTypesEntity();
    }

    @JSONField(serialize = false)
    public String getDetailUrl() {
        if (properties == null) {
            return null;
        }
        // An explicit url wins. Otherwise a URL is built from POI_DETAIL_PATH_PREFIX + areacode +
        // "/" + id through BaseRequest.getRequestUrl with a null second argument; for example,
        // areacode "a1" and id "p9" give the prefix followed by "a1/p9". An empty id or areacode
        // gives null.
        return TextUtils.isEmpty(properties.url) ?
                (TextUtils.isEmpty(properties.id) || TextUtils.isEmpty(properties.areacode) ? null :
                        BaseRequest.getRequestUrl(AppConstants.POI_DETAIL_PATH_PREFIX + properties.areacode + "/" + properties.id, null))
                : properties.url;
    }

    @JSONField(serialize = false)
    public String getBaiduImageUrl() {
        if (properties == null) {
            return null;
        }
        return properties.baidu_image_url;
    }

    @JSONField(serialize = false)
    public String getWeiboUrl() {
        if (properties == null) {
            return null;
        }
        return properties.weibo_url;
    }

    /**
     * getPoiTypesEntity must return a non-null config here, and a non-empty detail URL is also
     * needed.
     */
    public boolean hasDetail() {
        if (properties == null) {
            return false;
        }
        // 类型配置要求隐藏时，不显示“查看详情”按钮
        return !properties.getPoiTypesEntity().hide_detail_button && !TextUtils.isEmpty(getDetailUrl());
    }

    /**
     * A POI has a video (an audio) when the server lists one in its extra info under "video"
     * ("audio"); the older screens open the media page only then.
     */
    @JSONField(serialize = false)
    public boolean hasVideo() {
        // A null properties or extra_info counts as no video.
        return properties != null && properties.extra_info != null && !TextUtils.isEmpty(properties.extra_info.getString("video"));
    }

    @JSONField(serialize = false)
    public boolean hasAudio() {
        return properties != null && properties.extra_info != null && !TextUtils.isEmpty(properties.extra_info.getString("audio"));
    }

    /**
     * POIs of type "play" (shows, video spots) and "audio" (guided audio); PoiPackDetailActivity
     * opens their media page only for these types.
     */
    @JSONField(serialize = false)
    public boolean isPlayType() {
        // Unlike the type tests further below, this and isAudioType compare the raw
        // properties.type, not the resolved type config.
        return properties != null && "play".equals(properties.type);
    }

    @JSONField(serialize = false)
    public boolean isAudioType() {
        return properties != null && "audio".equals(properties.type);
    }

    @JSONField(serialize = false)
    public boolean isCityType() {
        // Compares the type of the resolved PoiTypesEntity, so a raw type that maps to another
        // config is judged by that config; the resolved entity and its type must be non-null.
        return properties!=null &&properties.getPoiTypesEntity().type.equals("city");
    }

    @JSONField(serialize = false)
    public boolean isCustomLocation() {
        return properties!=null &&properties.getPoiTypesEntity().type.equals("custom_poi");
    }

    @JSONField(serialize = false)
    public boolean isSubway() {
        return properties!=null &&properties.getPoiTypesEntity().type.equals("subway_station");
    }

    @JSONField(serialize = false)
    public boolean isTraffic() {
        // Six transport types count as traffic, subway_station among them, so every subway station
        // is also traffic.
        return properties!=null && (
                properties.getPoiTypesEntity().type.equals("ferry") ||
                properties.getPoiTypesEntity().type.equals("ferry_station") ||
                properties.getPoiTypesEntity().type.equals("airport") ||
                properties.getPoiTypesEntity().type.equals("railway_station") ||
                properties.getPoiTypesEntity().type.equals("busterminal") ||
                properties.getPoiTypesEntity().type.equals("subway_station")
        );
    }

    @JSONField(serialize = false)
    public boolean isMyLocation() {
        return properties!=null && properties.getPoiTypesEntity().type.equals("myLocation");
    }

    @JSONField(serialize = false)
    public boolean isOSM() {
        return properties!=null && properties.getPoiTypesEntity().type.equals("osm");
    }

    @JSONField(serialize = false)
    public boolean isSourceGoogle() {
        // Only the exact source string "google" matches; a null source gives false.
        return properties!=null &&  properties.source !=null && properties.source.equals("google");
    }

    public void setCityCode(String cityCode) {
        if (properties==null) {
            return;
        }
        // Empty or unknown codes leave the feature untouched, so this method never points it at a
        // city AreasManager cannot find.
        if (TextUtils.isEmpty(cityCode)) {
            return;
        }
        CityEntity cityEntity = AreasManager.getCityEntity(cityCode);
        if (cityEntity == null) {
            return;
        }
        properties.citycode = cityCode;
        properties.cityname = cityEntity.city;
        properties.areacode = AreasManager.getAreaCode(properties.citycode);
        properties.areaname = AreasManager.getAreaName(properties.areacode);
    }

    @Override
    public String toString() {
        return properties.id + " - " + properties.citycode + " - " + properties.title + " " + getLatLng();
    }

    @Override
    public int hashCode() {
        // hashCode and equals both rest on properties.id, which must be non-null; equals accepts
        // any FeatureEntity subclass.
        return properties.id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FeatureEntity)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        return ((FeatureEntity) o).properties.id.equals(properties.id);
    }

    /**
     * 将entitis按照所属的城市进行分组
     * @return 按照城市进行分组的 entity 的二维数组
     */
    static public ArrayList<ArrayList<FeatureEntity>> groupEntitiesByCity(Collection<FeatureEntity> entitis) {
        ArrayList<ArrayList<FeatureEntity>> groupedEntityList;
        HashMap<String, ArrayList<FeatureEntity>> featureEntityMap = new HashMap<>();
        ArrayList<String> citycodes = new ArrayList<>();

        // Each city keeps its features in iteration order, and citycodes records cities in
        // first-seen order before sorting.
        for (FeatureEntity e : entitis) {
            if (featureEntityMap.containsKey(e.getCityCode())) {
                featureEntityMap.get(e.getCityCode()).add(e);
            } else {
                ArrayList<FeatureEntity> entities = new ArrayList<>();
                entities.add(e);
                featureEntityMap.put(e.getCityCode(), entities);
                citycodes.add(e.getCityCode());
            }
        }
        // The map-mode city entity must be non-null here.
        final String currentCityCode = MainMapStatusManager.getMapModeCityCode();
        final String currentAreaCode = MainMapStatusManager.getMapModeCityEntity().areacode;
        // Order: the current map city first; two cities of one area by citycode string; then
        // cities of the current area; then other areas by pinyin. Example with current city c1 in
        // area A: c3 in A, c2 in B (pinyin "bei") and c4 in C (pinyin "an") sort as c1, c3, c4,
        // c2.
        Collections.sort(citycodes, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1.equals(currentCityCode)) {
                    return -1;
                }
                if (o2.equals(currentCityCode)) {
                    return 1;
                }

                String areacode1 = AreasManager.getNonNullAreaCode(o1);
                String areacode2 = AreasManager.getNonNullAreaCode(o2);
                if (areacode1.equals(areacode2)) {
                    return o1.compareTo(o2);
                }
                if (areacode1.equals(currentAreaCode)) {
                    return -1;
                }
                if (areacode2.equals(currentAreaCode)) {
                    return 1;
                }

                return AreasManager.getAreaPinyin(areacode1).compareTo(AreasManager.getAreaPinyin(areacode2));
            }
        });

        // Groups are emitted in the sorted city order.
        groupedEntityList = new ArrayList<>();
        for (String citycode : citycodes) {
            ArrayList<FeatureEntity> entities = featureEntityMap.get(citycode);
            groupedEntityList.add(entities);
        }

        return groupedEntityList;
    }


}
