/*
 * Loads region data (areas, their cities, area sets, city packs and monthly packs) and serves
 * lookups over it from a lazily created singleton. On creation it reads the saved JSON from app
 * storage, or the bundled asset if none has been saved, applies it, and asks the server for data
 * newer than that version. Applying data rebuilds the code-to-area, code-to-city and id-to-pack
 * maps and publishes "AreaDataChanged". A newer server response is applied and written to storage,
 * so the next start reads it. Failed requests retry every 10 seconds.
 */
package com.garmetro.map.manager;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.area.AreaData;
import com.garmetro.map.entity.area.AreaSet;
import com.garmetro.map.entity.area.CityMonthPack;
import com.garmetro.map.entity.area.CityPack;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.VersionRequest;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.EventPublisher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;

public class AreasManager {

    private static final String CLASS_TAG = AreasManager.class.getSimpleName();

    private static final String AREA_JSON_FILE = "areav4.json";
    private static AreasManager instance;
    /**
     * Holds the most recently applied data; the lookup maps are always rebuilt from it together.
     */
    private AreaData areaData;
    private HashMap<String, AreaEntity> areasByCode = new HashMap<>();
    private HashMap<String, CityEntity> citiesByCode = new HashMap<>();
    private HashMap<String, CityPack> cityPacksById = new HashMap<>();
    private static final String LOG_TAG = "AreasManager";

    private AreasManager() {
        try {
            Context context = CKMapApplication.getContext();
            // use the local file if there is one, otherwise the bundled asset
            InputStream localIs;
            // A copy saved from an earlier server response takes priority over the asset shipped
            // with the app.
            File localFile = new File(context.getFilesDir(), AREA_JSON_FILE);
            if (!localFile.exists()) {
                localIs = context.getAssets().open(AREA_JSON_FILE);
            } else {
                localIs = new FileInputStream(localFile);
            }
            // The buffer is sized by available(), one read fills it, and only the bytes actually
            // read are decoded as UTF-8.
            byte[] buff = new byte[localIs.available()];
            int len = localIs.read(buff);
            String localAreaJson = new String(buff, 0, len, "utf-8");
            AreaData localData = JSON.parseObject(localAreaJson, AreaData.class);
            applyAreaData(localData);
            localIs.close();
        } catch (IOException e) {
            // Without area data the manager cannot work, so a failure to read it is turned into an
            // unchecked exception from construction.
            throw new RuntimeException("init Areas Manager failed!");
        }
        // fetch the latest area data from the server
        fetchLatestAreas();
    }

    /**
     * True once the singleton exists; this method does not create it.
     */
    public static boolean initialized() {
        return instance != null;
    }

    //单例
    private static AreasManager getInstance() {
        // Double-checked locking, so only the first caller pays for the lock and construction
        // happens once.
        if (null == instance) {
            synchronized (AreasManager.class) {
                if (null == instance) {
                    instance = new AreasManager();
                }
            }
        }
        return instance;
    }

    /**
     * Forces the constructor to run, loading local data and starting the server fetch.
     */
    public static synchronized void Init(){
        getInstance();
    }

    private void fetchLatestAreas() {
        VersionRequest.getVersion(areaData.version,
                new ResultCallback<CKHTTPJsonResponse>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                fetchLatestAreas();
                            }
                        }, 10 * 1000);
                    }

                    @Override
                    public void onResponse(CKHTTPJsonResponse response) {

                        if (response.isRespOK()) {
                            String jsonRespData = response.data.toJSONString();
                            AreaData latestData = JSON.parseObject(jsonRespData, AreaData.class);
                            applyAreaData(latestData);
                            // write area data into local file
                            try {
                                File corePage = new File(CKMapApplication.getContext().getFilesDir(), AREA_JSON_FILE);
                                FileWriter writer = new FileWriter(corePage);
                                writer.write(jsonRespData);
                                writer.close();
                            } catch (IOException e) {
                                return;
                            }
                        } else if (!response.code.equals("001304")) {
                            // 如果因为网络问题等因素获取失败，之后再尝试重新获取
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    fetchLatestAreas();
                                }
                            }, 10 * 1000);
                        }
                    }
                });
    }

    /**
     * Codes are reindexed from scratch, so codes missing from the new data disappear, and a
     * repeated code keeps the last entry seen.
     */
    private void applyAreaData(AreaData areaData) {
        this.areaData = areaData;
        areasByCode.clear();
        citiesByCode.clear();
        for (int i = 0; i < this.areaData.areas.size(); i++) {
            AreaEntity area = this.areaData.areas.get(i);
            areasByCode.put(area.areacode, area);
            for (int j = 0; j < area.cities.size(); j++) {
                CityEntity city = area.cities.get(j);
                // Each city is stamped with its parent area's code, which is what getAreaCode
                // returns later.
                city.areacode = area.areacode;
                citiesByCode.put(city.citycode, city);
            }
        }
        //Set city packs
        cityPacksById.clear();
        // Without city_packs the pack map stays empty, so getCityPack returns null for every id.
        if (areaData.city_packs != null) {
            for (CityPack cityPack : areaData.city_packs) {
                cityPacksById.put(cityPack._id, cityPack);
            }
        }
        // Published after all three maps are rebuilt, so listeners see consistent lookups.
        EventPublisher.publishEvent("AreaDataChanged", null);
    }

    /**
     * Creates the singleton if needed, so this also works before Init.
     */
    public static String getDefaultCityCode() {
        if (instance == null) instance = getInstance();
        return instance.areaData.default_city;
    }

    public static List<AreaSet> getAreaSets() {
        AreasManager manager = getInstance();
        if (manager.areaData.area_sets == null) {
            return Collections.emptyList();
        }
        return manager.areaData.area_sets;
    }

    public static List<AreaEntity> getVisibleAreas() {
        return getInstance().areaData.getVisibleAreas();
    }

    public static List<AreaEntity> getNonHiddenAreas() {
        return getInstance().areaData.getNonHiddenAreas();
    }

    /**
     * Sorts the given list in place by area name using Chinese collation and returns the same
     * list; a null list gives a new empty list.
     */
    public static List<AreaEntity> sortAreasByPinYin(List<AreaEntity> srcList) {
        if (srcList == null) {
            return new ArrayList<>(0);
        }
        Collections.sort(srcList, new Comparator<AreaEntity>(){
            @Override
            public int compare(AreaEntity lhs, AreaEntity rhs) {
                Collator instance = Collator.getInstance(Locale.CHINA);
                // Comparing against 0 reduces the collator result to -1, 0 or 1.
                return Integer.compare(instance.compare(lhs.area, rhs.area), 0);
            }
        });
        return srcList;
    }

    public static List<CityPack> getCityPacks() {
        AreasManager manager = getInstance();
        if (manager.areaData.city_packs == null) {
            return Collections.emptyList();
        }
        return manager.areaData.city_packs;
    }

    public static List<CityMonthPack> getCityMonthPacks() {
        AreasManager manager = getInstance();
        if (manager.areaData.city_month_packs == null) {
            return Collections.emptyList();
        }
        return manager.areaData.city_month_packs;
    }

    public static CityPack getCityPack(String id) {
        return getInstance().cityPacksById.get(id);
    }

    public static AreaEntity getAreaEntity(String areacode) {

        return getInstance().areasByCode.get(areacode);
    }

    public static CityEntity getCityEntity(String citycode) {

        return getInstance().citiesByCode.get(citycode);
    }

    /**
     * Keeps only codes that resolve to a known city, in input order, and stops once maxSize are
     * collected. For example, ["a","x","b","c"] with x unknown and maxSize 2 gives ["a","b"].
     * Because the size check comes after the add, a maxSize of 0 still returns the first code if
     * it is valid.
     */
    public static List<String> getValidCityCodes(List<String> citycodes,int maxSize){
        List<String> validList = new ArrayList<>(maxSize);
        for (int ind = 0; ind < citycodes.size(); ind++) {
            String cc = citycodes.get(ind);
            if (getCityEntity(cc) != null) {
                validList.add(cc);
            }
            if (validList.size() >= maxSize) {
                break;
            }
        }
        return validList;
    }

    /**
     * Returns an empty string instead of null for an unknown code; getAreaName does the same.
     */
    public static String getCityName(String citycode) {
        CityEntity city=getCityEntity(citycode);
        if(city==null){
            return "";
        }else {
            return city.city;
        }
    }

    /**
     * An unknown city code yields a null area code, which finds no area, so the result is an empty
     * string.
     */
    public static String getAreaNameByCityCode(String citycode){
        return getAreaName(getAreaCode(citycode));
    }

    public static String getAreaName(String areacode) {

        AreaEntity area=getAreaEntity(areacode);
        if(area==null){
            return "";
        }else {
            return area.area;
        }
    }

    public static String getAreaPinyin(String areacode) {
        AreaEntity area = getInstance().areasByCode.get(areacode);
        if (area == null) {
            return "";
        } else {
            return area.pinyin;
        }
    }

    public static String getNonNullAreaCode(String citycode) {
        String areaCode = getAreaCode(citycode);
        return areaCode == null ? "" : areaCode;
    }

    /**
     * Returns null for an unknown city code; getNonNullAreaCode turns that into an empty string.
     */
    public static String getAreaCode(String citycode) {

        CityEntity city=getInstance().citiesByCode.get(citycode);
        if(city==null){
            return null;
        } else {
            return city.areacode;
        }
    }

}
