/*
 * Wraps one client, obtained from b.a with the given Context, and forwards property, user, event
 * and lifecycle calls to it. Convenience methods such as loginUser and trackMetric fill in default
 * arguments and delegate to fuller methods in this class.
 */
package com.garmetro.map.thirdPart;

import android.content.Context;

import com.shushuo.android.a.e;
import com.shushuo.android.b;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAnalytics {

    private Context context;
    private b analyticsClient;

    public AppAnalytics(Context context) {
        this.context = context;
        // The client field stays null until this runs, so every other method relies on the
        // constructor having called it.
        this.initSdk();
    }

    public void setProperty(String name, Object value) {
        this.analyticsClient.a(name, value);
        JSONObject json = new JSONObject();
        try {
            json.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void flush() {
        this.analyticsClient.d();
    }

    public void loginUser(String userId) {
        // Passing null nickname and avatar means the map below holds both keys with null values.
        this.loginUserProfile(userId, null, null);
    }

    public void loginUserProfile(String userId, String nickname, String avatar) {
        HashMap<String, Object> userProperties = new HashMap<>();
        userProperties.put("name", nickname);
        userProperties.put("avatar", avatar);
        this.analyticsClient.a(userId);
        this.analyticsClient.b("user_v1", userProperties);
    }

    public void trackLocatedEvent(String eventName, Map<String, Object> properties, double latitude, double longitude) {
        // Only report when both coordinates are clearly non-zero.
        if (!(Math.abs(latitude - 0.0) >= 0.0001 && Math.abs(longitude - 0.0) >= 0.0001)) {
            // For example, latitude 0.00005 differs from zero by less than 0.0001, so the event is
            // dropped even when longitude is valid.
            return;
        }
        e location = new e(latitude, longitude);
        // A caller-supplied map is passed through unchanged; only a missing one gets the located
        // flag.
        if (properties == null) {
            properties = new HashMap<>();
            properties.put("located", true);
        }
        this.analyticsClient.a(eventName, properties, location);
    }

    public void trackMetric(String name) {
        Map<String, Object> properties = new HashMap<>();
        // Every metric event carries this flag and no other property.
        properties.put("metric", true);
        this.trackEvent(name, properties);
    }

    public void trackEvent(String eventName, Map<String, Object> properties) {
        this.analyticsClient.a(eventName, properties);
    }

    public void close() {
        this.analyticsClient.e();
    }

    private void initSdk() {
        this.analyticsClient = b.a(this.context);
    }
}
