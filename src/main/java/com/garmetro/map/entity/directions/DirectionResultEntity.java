/*
 * Turns a directions HTTP response into one result: status, the original request, routes, time
 * mode, preferences, result id, vague-polyline flag and provider name. createDirectionResult is
 * the only way to build one, since the constructor is private. It returns null when data is
 * missing or any parsing step throws. Routes and prefs are never null on a built instance because
 * they fall back to empty lists, and status comes from the response code even when no routes were
 * parsed.
 */
package com.garmetro.map.entity.directions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.manager.RouteCacheManager;
import com.garmetro.map.network.CKHTTPJsonResponse;

import java.util.ArrayList;
import java.util.List;

public class DirectionResultEntity {
    /**
     * Provider names; getValue returns the string each constant carries, for example
     * SERVICE_A_TO_B gives "atob".
     */
    public enum FromService {
        SERVICE_GOOGLE("google"),
        SERVICE_A_TO_B("atob"),
        SERVICE_EKISPERT("ekispert"),
        SERVICE_ODSAY("odsay");

        private String value;

        FromService(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    private RouteCacheManager.Status status;

    private RouteCacheManager.DirectionRequest requestParam;
    private List<DirectionRouteEntity> routes;
    private DirectionTimeModeEntity resultTimeEntity;
    private boolean isVaguePolyline;
    private String resultId;
    private List<DirectionPreferenceEntity> prefs;
    /**
     * 提供该结果的服务商, 取值见 {@link FromService}.
     */
    public String from_service;


    public static final int ROUTE_TYPE_WALKING = 1;
    public static final int ROUTE_TYPE_TRANSIT = 2;
    public static final int ROUTE_TYPE_DRIVING = 3;

    public static DirectionResultEntity createDirectionResult(CKHTTPJsonResponse response, RouteCacheManager.DirectionRequest directionRequest) {
        try {
            JSONObject data = response.data;
            if (data == null) {
                return null;
            }

            String resultId = data.getString("result_id");
            boolean isVaguePolyline = data.getBooleanValue("is_vague_polyline");

            JSONArray routesArray = data.getJSONArray("routes");
            List<DirectionRouteEntity> routes = null;
            // Routes are parsed only for an OK response that has a routes array. Each route gets
            // the request's mode and its index in the array, so index 0 is the first route
            // returned.
            if (response.isRespOK() && (routesArray != null)) {
                routes = new ArrayList<>(routesArray.size());
                for (int routeIndex = 0; routeIndex < routesArray.size(); routeIndex++) {
                    JSONObject routeObject = routesArray.getJSONObject(routeIndex);
                    DirectionRouteEntity route = new DirectionRouteEntity(routeObject, directionRequest.getMode(), routeIndex);
                    routes.add(route);
                }
            }
            // A failed response or a missing array leaves routes empty rather than null, so
            // callers can iterate without checks.
            if (routes == null) {
                routes = new ArrayList<>(0);
            }

            JSONObject timeObject = data.getJSONObject("time");
            // The time object is re-serialized to a string and bound to DirectionTimeModeEntity;
            // an absent time gives null.
            DirectionTimeModeEntity resultTimeEntity = (timeObject != null) ?
                    JSON.parseObject(timeObject.toJSONString(), DirectionTimeModeEntity.class)
                    : null;

            String fromService = data.getString("from_service");

            JSONArray prefsArray = data.getJSONArray("prefs");
            List<DirectionPreferenceEntity> prefs = null;
            if (prefsArray != null) {
                prefs = new ArrayList<>(prefsArray.size());
                for (Object pref : prefsArray) {
                    // Each element is cast to JSON, so an element that is not a JSON value throws
                    // and, through the catch below, makes the whole result null.
                    prefs.add(JSON.toJavaObject((JSON) pref, DirectionPreferenceEntity.class));
                }
            }
            if (prefs == null) {
                prefs = new ArrayList<>(0);
            }

            // The status is looked up from response.code whatever isRespOK says, so an error
            // response still yields a result carrying that status.
            return new DirectionResultEntity(RouteCacheManager.Status.getStatusByCode(response.code), directionRequest, routes, isVaguePolyline, resultTimeEntity, resultId, fromService, prefs);

        } catch (Exception e) {
            // Any exception, including one from route or preference parsing, becomes null instead
            // of propagating.
            return null;
        }
    }

    private DirectionResultEntity(RouteCacheManager.Status status, RouteCacheManager.DirectionRequest requestParam, List<DirectionRouteEntity> routes, boolean isVaguePolyline, DirectionTimeModeEntity resultTimeEntity, String resultId, String from_service, List<DirectionPreferenceEntity> prefs) {
        this.status = status;
        this.requestParam = requestParam;
        this.routes = routes;
        this.resultId = resultId;
        this.isVaguePolyline = isVaguePolyline;
        this.resultTimeEntity = resultTimeEntity;
        this.from_service = from_service;
        this.prefs = prefs;
    }

    public boolean isVaguePolyline() {
        return isVaguePolyline;
    }

    public String getResultId() {
        return resultId;
    }

    public RouteCacheManager.Status getResultStatus() {
        return status;
    }

    public RouteCacheManager.DirectionRequest getRequestParam() {
        return requestParam;
    }

    public List<DirectionRouteEntity> getRoutes() {
        return routes;
    }

    public DirectionTimeModeEntity getResultTimeEntity() {
        return resultTimeEntity;
    }

    public List<DirectionPreferenceEntity> getPrefs() {
        return prefs;
    }

    @Override
    public String toString() {
        // Requires the request and both POIs with their properties to be non-null. The output is
        // one header line followed by one tab-indented line per route.
        String resultString = "\nType - " + requestParam.getMode() + " Start: " + requestParam.getStartPoi().properties.title + " End: " + requestParam.getEndPoi().properties.title;
        for (int i = 0; i < routes.size(); i++) {
            DirectionRouteEntity route = routes.get(i);
            resultString = resultString + "\n\t Route " + i + ": " + route;
        }
        return resultString;
    }
}
