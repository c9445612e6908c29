/*
 * Builds and shows a near full-screen debug popup over the map. It lists device, build, network
 * and location details and offers buttons that change debugging state. The static entry point
 * constructs an instance. Its constructor inflates the layout, fills the text views, registers the
 * buttons with the single onClick dispatcher and shows the popup centered on the map view. State
 * that must outlive one popup lives in static fields: the debug coordinate shared with the copy
 * spans and the area callback, the moving-location flag and main-thread handler, and a private
 * preferences file holding the map-debug and server-delay switches.
 */
package com.garmetro.map.view;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.entity.GeocodeAreaEntity;
import com.garmetro.map.entity.chat.RcAccountEntity;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.GeocodeManager;
import com.garmetro.map.manager.PingMonitor;
import com.garmetro.map.mapbox.CKMapView;
import com.garmetro.map.network.AreaDataRequest;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.FileUtil;
import com.garmetro.map.utils.LogUtil;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each instance serves one popup; its fields hold that popup's map, views and window.
 */
public final class MapDebugView implements View.OnClickListener {

    private static final String TAG = "DebugView";
    /**
     * Opened once when the class initializes, using the application context, so both switches
     * persist across popups and process restarts; other code reads them through the public
     * getters.
     */
    private static final SharedPreferences debugPrefs = CKMapApplication.getContext()
            .getSharedPreferences("debugView.debug", Context.MODE_PRIVATE);

    /**
     * Bound to the main looper so every step of the moving-location chain runs on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static so the moving state survives closing the popup; a later page toggles the chain an
     * earlier page started.
     */
    private static boolean isMoving;
    /**
     * Used by appendLocationInfo to print each fix time as month-day hour:minute:second.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

    /**
     * Map coordinate the debug page was opened for; also read by the copy spans and the area code callback.
     */
    static LatLng debugLatLng;


    private MapboxMap mapboxMap;
    private CKMapView mapView;
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    /**
     * Looked up and kept so revertButtonText and updateServerDelayText can rewrite both labels
     * after each toggle.
     */
    private TextView ipAndDnsSwitchButton;
    private TextView ipAndDnsStateView;
    private TextView serverDelayStateView;
    private TextView serverDelaySwitchButton;

    /**
     * The instance is created only for its side effects; the shown popup holds the views whose
     * listeners point back at it, so the reference is not kept here.
     */
    public static void showDebugView(CKMapView mapView, MapboxMap mapboxMap, LatLng latLng) {
        new MapDebugView(latLng, mapView, mapboxMap);
    }

    /**
     * False until toggleMapDebug has stored a value.
     */
    public static boolean isMapDebugActive() {
        return debugPrefs.getBoolean("isMapDebugActive", false);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background.
     */
    private static void setMapDebugActive(boolean isActive) {
        debugPrefs.edit().putBoolean("isMapDebugActive", isActive).apply();
    }

    /**
     * False until the server-delay button is first pressed.
     */
    public static boolean isServerDelayTurnedOn() {
        return debugPrefs.getBoolean("isServerDelayTurnedOn", false);
    }

    /**
     * Stores the inverse of the current value; apply() changes the in-memory copy immediately, so
     * updateServerDelayText called right after sees the new state.
     */
    private static void toggleServerDelay() {
        debugPrefs.edit().putBoolean("isServerDelayTurnedOn", !isServerDelayTurnedOn()).apply();
    }

    private MapDebugView(LatLng latLng, CKMapView mapView, MapboxMap mapboxMap) {

        // Set before any view is filled, because the copy spans, the confirm text and the area
        // request all read this static.
        MapDebugView.debugLatLng = latLng;
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;

        // Application context, not an activity's; used for inflation, resources and system
        // services.
        context = CKMapApplication.getContext();

        // Inflated with no parent; the PopupWindow created below becomes its container.
        contentView = LayoutInflater.from(context).inflate(R.layout.debug_page, null, false);

        TextView installationIdView = findView(R.id.installation_id);
        RcAccountEntity account = ChatManager.getInstance().getRcAccountEntity();
        // One line per diagnostic; a null chat account prints "rcId: null" instead of throwing.
        installationIdView.setText("DeviceId: " + CKUtil.getDeviceInstallationId() +
                "\nCommitId: " + FileUtil.readAssetFile(context, "build_tag") +
                "\nrcId: " + (account == null ? null : account.rcId) +
                "\nlog文件名: " + LogUtil.getLogFileName() +
                "\nUmengChannel: " + Analytics.getChannel() +
                "\n应用最大内存：" + Formatter.formatFileSize(context, Runtime.getRuntime().maxMemory()) +
                "\nCPU个数：" + CKUtil.getCPUCoreNum() +
                "\nDisplayMetrics: " + context.getResources().getDisplayMetrics() +
                "\nStatusBarHeight: " + CKUtil.getStatusBarHeight(context) +
                "\nNavigationBarHeight: " + CKUtil.getNavigationBarHeight(context) +
                "\nOpenGL: " + ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().getGlEsVersion()
        );

        TextView pingStatusView = findView(R.id.textPingStatus);
        pingStatusView.setText(PingMonitor.getInstance().getPingStatus());

        TextView locationInfoView = findView(R.id.location_info);
        // Read once here; the camera span keeps this object, not a live camera reference.
        CameraPosition cameraPosition = this.mapboxMap.getCameraPosition();
        SpannableStringBuilder locationStringBuilder = new SpannableStringBuilder();
        locationStringBuilder.append("地图中心经纬度：[" + CKUtil.latLngToFormatString(cameraPosition.target.getLatitude(), cameraPosition.target.getLongitude()) + "]    复制\n");
        // The line ends with the two copy characters plus a newline, so length() - 3 to length()
        // covers exactly those three characters; for a 40-character line the span is 37 to 40.
        locationStringBuilder.setSpan(new CopyCameraCoordSpan(this, cameraPosition), locationStringBuilder.length() - 3, locationStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        locationStringBuilder.append("Debug经纬度: [" + CKUtil.latLngToFormatString(MapDebugView.debugLatLng.getLatitude(), MapDebugView.debugLatLng.getLongitude()) + "]    复制");
        // This line has no trailing newline, so the span starts two characters from the end and
        // covers only the two copy characters.
        locationStringBuilder.setSpan(new CopyDebugCoordSpan(this), locationStringBuilder.length() - 2, locationStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the ClickableSpans render but taps never reach their onClick.
        locationInfoView.setMovementMethod(LinkMovementMethod.getInstance());
        locationInfoView.setText(locationStringBuilder);

        TextView confirmLocation = findView(R.id.confirm_location);
        // Shows the coordinate that the start-simulation button will use.
        confirmLocation.setText("确定模拟定位到此点吗? [" + CKUtil.latLngToFormatString(MapDebugView.debugLatLng.getLatitude(), MapDebugView.debugLatLng.getLongitude()) + "]");

        TextView allLocationInfoView = findView(R.id.allLocationInfo);
        StringBuilder allLocationInfo = new StringBuilder();

        // Snapshot of four location sources; any may be null, which appendLocationInfo prints as
        // "null".
        Location lastSetLocation = LocationMonitor.getInstance().getCurrentLocation();
        GeocodeAreaEntity geocodeAreaEntity = LocationMonitor.getInstance().getCurrentLocationAreaInfo();
        Location simulateLocation = LocationMonitor.getInstance().getDebugLocation();
        Location amapLocation = LocationMonitor.getInstance().getAmapLocation();

        allLocationInfo.append("当前定位方式: ").append(LocationMonitor.getInstance().getCurrentLocationProvider()).append("\n\n");
        allLocationInfo.append("最后展示位置: "); appendLocationInfo(allLocationInfo, lastSetLocation);
        allLocationInfo.append('\n').append(geocodeAreaEntity).append("\n\n");
        // appendLocationInfo returns the same builder, so the blank-line separator chains directly
        // onto it.
        allLocationInfo.append("模拟位置: "); appendLocationInfo(allLocationInfo, simulateLocation).append("\n\n");
        allLocationInfo.append("amap位置: "); appendLocationInfo(allLocationInfo, amapLocation);

        allLocationInfoView.setText(allLocationInfo.toString());

        // Every listener is this instance; onClick tells the buttons apart by view id.
        findView(R.id.buttonGetAreaCode).setOnClickListener(this);
        findView(R.id.buttonSetCenter).setOnClickListener(this);
        findView(R.id.buttonDebugMapView).setOnClickListener(this);
        findView(R.id.buttonMovingLocation).setOnClickListener(this);
        findView(R.id.buttonStartDebugLocation).setOnClickListener(this);
        findView(R.id.setFPSTo30).setOnClickListener(this);
        findView(R.id.setFPSTo60).setOnClickListener(this);
        findView(R.id.cancel).setOnClickListener(this);

        ipAndDnsSwitchButton = findView(R.id.ipAndDNSSwitchBnt);
        ipAndDnsStateView = findView(R.id.ipAndDNSState);

        ipAndDnsSwitchButton.setOnClickListener(this);

        // Must run after both IP/DNS views are assigned, since it writes to both;
        // updateServerDelayText below has the same requirement.
        revertButtonText();

        serverDelayStateView = findView(R.id.serverDelayState);
        serverDelaySwitchButton = findView(R.id.serverDelayStateSWitchBnt);

        serverDelaySwitchButton.setOnClickListener(this);

        updateServerDelayText();

        findView(R.id.buttonOpenAppSetting).setOnClickListener(this);
        findView(R.id.buttonStopDebugLocation).setOnClickListener(this);
        findView(R.id.buttonRemoveLocation).setOnClickListener(this);
        findView(R.id.buttonClearServerAreaCache).setOnClickListener(this);
        findView(R.id.buttonClearLocalAreaCache).setOnClickListener(this);
        findView(R.id.buttonClearSp).setOnClickListener(this);
        findView(R.id.buttonOpenWebViewDebug).setOnClickListener(this);
        findView(R.id.buttonMemoryWarning).setOnClickListener(this);
        findView(R.id.buttonCopyFileToSdcard).setOnClickListener(this);


        WindowManager wm = (WindowManager) CKMapApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Sized 50 pixels smaller than the display in each dimension; the final true makes the
        // popup focusable, so its EditText fields can take keyboard input.
        popupWindow = new PopupWindow(contentView, wm.getDefaultDisplay().getWidth() - 50, wm.getDefaultDisplay().getHeight() - 50, true);
        // Transparent, so only the inflated layout's own background shows.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.showAtLocation(mapView, Gravity.CENTER, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // dismissPopup's isShowing check keeps this from dismissing again once the window
                // has already closed.
                dismissPopup();
            }
        });
    }


    /**
     * Guarded by isShowing so calls from the cancel and action buttons and from the dismiss
     * listener do not repeat the dismissal.
     */
    private void dismissPopup() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * The generic return lets callers assign to TextView or View without a cast; a mismatched type
     * throws ClassCastException at the assignment.
     */
    private <T extends View> T findView(int id) {
        return contentView.findViewById(id);
    }

    @Override
    public void onClick(View v) {
        // Each case matches one id registered in the constructor; any other id falls through with
        // no action.
        switch (v.getId()) {
            case R.id.cancel:
                dismissPopup();
                break;
            case R.id.ipAndDNSSwitchBnt:
                // Flips a process-wide static flag that, unlike the server-delay switch, is not
                // written to preferences.
                AppConstants.useIpService = !AppConstants.useIpService;
                revertButtonText();
                break;
            case R.id.serverDelayStateSWitchBnt:
                toggleServerDelay();
                updateServerDelayText();
                break;
            case R.id.setFPSTo30:
                setMaxFps(30);
                break;
            case R.id.setFPSTo60:
                setMaxFps(60);
                break;
            case R.id.buttonGetAreaCode:
                requestCountryCode();
                break;
            case R.id.buttonSetCenter:
                setCameraFromInputs();
                break;
            case R.id.buttonDebugMapView:
                toggleMapDebug();
                break;
            case R.id.buttonMovingLocation:
                toggleMovingLocation();
                break;
            case R.id.buttonStartDebugLocation:
                String accuracy = ((EditText) contentView.findViewById(R.id.editAccuracy)).getText().toString();
                // isDigitsOnly rejects signs and decimal points, so only whole non-negative metres
                // pass; "" and "12.5" both show the prompt toast.
                if (TextUtils.isEmpty(accuracy) || !TextUtils.isDigitsOnly(accuracy)) {
                    Toast.makeText(CKMapApplication.getContext(), "请输入模拟定位精度(单位m)", Toast.LENGTH_SHORT).show();
                } else {
                    // The parsed int widens to simulateLocation's float accuracy parameter.
                    simulateLocation(MapDebugView.debugLatLng, Integer.parseInt(accuracy));
                    dismissPopup();
                }
                break;
            case R.id.buttonStopDebugLocation:
                LocationMonitor.getInstance().stopSimulateLocation();
                dismissPopup();
                break;
            case R.id.buttonOpenAppSetting:
                Uri packageURI = Uri.parse("package:" + CKMapApplication.getContext().getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                // The start call goes through the application context rather than an activity,
                // which requires NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CKMapApplication.getContext().startActivity(intent);
                break;
            case R.id.buttonRemoveLocation:
                // Passes null instead of a fix; the toast then reports that positioning was
                // cancelled.
                LocationMonitor.getInstance().startSimulateLocation(null);
                Toast.makeText(CKMapApplication.getContext(), "已取消定位", Toast.LENGTH_SHORT).show();
                break;
            case R.id.buttonClearServerAreaCache:
                AreaDataRequest.cleanAreaDataOnServer();
                break;
            case R.id.buttonClearLocalAreaCache:
                File file = new File(CKMapApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "area.json");
                // The toast below follows whatever delete() returns.
                file.delete();
                Toast.makeText(CKMapApplication.getContext(), "清除本地AreaData成功", Toast.LENGTH_SHORT).show();
                break;
            case R.id.buttonClearSp: {
                // Deletes the preference files beside the files directory, then kills the process
                // so no in-memory preferences are written back and the next launch starts with
                // empty stores.
                File folder = new File(CKMapApplication.getContext().getFilesDir().getParent() + "/shared_prefs");
                FileUtil.deleteFileRecursively(folder);
                android.os.Process.killProcess(android.os.Process.myPid());
            } break;
            case R.id.buttonOpenWebViewDebug:
                // Process-wide switch affecting every WebView; nothing on this page turns it back
                // off.
                WebView.setWebContentsDebuggingEnabled(true);
                Toast.makeText(CKMapApplication.getContext(), "WebView Debug开启", Toast.LENGTH_SHORT).show();
                break;
            case R.id.buttonMemoryWarning:
                // Calls the application's trim callback directly at the most severe level, as if
                // the system had sent it.
                CKMapApplication.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
                Toast.makeText(CKMapApplication.getContext(), "模拟了内存警告！", Toast.LENGTH_SHORT).show();
                break;
            case R.id.buttonCopyFileToSdcard: {
                try {
                    // "cp -a" with a trailing "/." copies the directory's contents, hidden entries
                    // included, and keeps their attributes.
                    String cmd = "cp -a " + CKMapApplication.getContext().getFilesDir().getAbsolutePath() + "/8luwapkvu8bvl/. /sdcard/mapapp_temp/";
                    // exec starts the process without waiting, so the success toast means only
                    // that the command launched; IOException comes only if it could not start.
                    Runtime.getRuntime().exec(cmd);
                    Toast.makeText(CKMapApplication.getContext(), "copy rong database 成功! 在mapapp_temp目录哦！", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(CKMapApplication.getContext(), "copy rong database 失败！", Toast.LENGTH_SHORT).show();
                }
            } break;
        }
    }

    private void setMaxFps(int fps) {
        // No-op when there is no map view.
        if (mapView == null)
            return;

        mapView.setMaximumFps(fps);
    }

    private void requestCountryCode() {
        // The debug coordinate is both the point to resolve and the callback's tag; the result is
        // reported through CountryCodeCallback.
        GeocodeManager.getInstance().reverseGeocodeToArea(this, MapDebugView.debugLatLng, new CountryCodeCallback(this, MapDebugView.debugLatLng));
    }

    private void setCameraFromInputs() {
        try {
            String latStr = ((EditText) findView(R.id.editLat)).getText().toString();
            String lngStr = ((EditText) findView(R.id.editLng)).getText().toString();
            String zoomStr = ((EditText) findView(R.id.editZoom)).getText().toString();

            // All three fields must parse as doubles; an empty field or text such as "abc" throws,
            // and the camera stays put. Inputs 31.2, 121.5 and 12 animate to that point at zoom
            // 12.
            double lat = Double.parseDouble(latStr);
            double lng = Double.parseDouble(lngStr);
            double zoom = Double.parseDouble(zoomStr);

            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        } catch (Exception e) {
            // invalid input is ignored
        }
    }

    private void toggleMapDebug() {
        final boolean before = mapboxMap.isDebugActive();

        mapboxMap.setDebugActive(!before);

        // The state is read back after setting it, so the stored switch and the toast match what
        // the map reports rather than what was requested.
        final boolean after = mapboxMap.isDebugActive();

        String status = "";
        if (after) {
            status = "开启";
        } else {
            status = "关闭";
        }
        setMapDebugActive(after);

        Toast.makeText(CKMapApplication.getContext(), "已" + status + "MapView debug模式！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a Location with provider name "debug" and the given accuracy, and hands it to the
     * monitor as the simulated fix.
     */
    private static void simulateLocation(LatLng latLng, float accuracy) {
        Location location = new Location("debug");
        location.setLatitude(latLng.getLatitude());
        location.setLongitude(latLng.getLongitude());
        location.setAccuracy(accuracy);
        LocationMonitor.getInstance().startSimulateLocation(location);
    }

    /**
     * Moves the simulated location a small random step every 2 seconds.
     */
    static final class MovingLocationTask implements Runnable {

        private MovingLocationTask() { }

        @Override
        public void run() {
            // With no current position the step restarts from the debug coordinate; otherwise it
            // moves the current one.
            LatLng curLatLng = LocationMonitor.getInstance().getLatLng();

            // Random accuracy in [0, 100) metres for each step.
            float accuracy = (float) (Math.random() * 100);
            if (curLatLng == null) {
                simulateLocation(debugLatLng, accuracy);
            } else {
                // Each step adds between 0 and 0.0005 degrees to latitude and to longitude, never
                // a negative amount, so the point drifts only north and east, at most about 55 m
                // of latitude per step.
                curLatLng.setLatitude(curLatLng.getLatitude() + Math.random() / 2000);
                curLatLng.setLongitude(curLatLng.getLongitude() + Math.random() / 2000);

                simulateLocation(curLatLng, accuracy);
            }

            // Each run schedules a fresh task, forming a chain that continues until the handler's
            // callbacks are removed.
            handler.postDelayed(new MovingLocationTask(), 2000);
        }
    }

    private void toggleMovingLocation() {
        if (isMoving) {
            // Removes every pending callback and message on the shared handler; this ends the
            // chain because only a running task schedules the next one.
            handler.removeCallbacksAndMessages(null);
        } else {
            // The first step runs at once on the caller's thread; later steps come from the
            // handler every 2 seconds.
            new MovingLocationTask().run();
        }

        // Flipped after the start or stop action, so the branch above always sees the previous
        // state.
        isMoving = !isMoving;

        TextView movingBnt = findView(R.id.buttonMovingLocation);
        movingBnt.setText(isMoving ? "停止`模拟位置移动`" : "开始`模拟位置移动`");
    }

    /**
     * Both labels are written from the current flag; the state line names the mode in use and the
     * button names the mode it would switch to.
     */
    private void revertButtonText() {
        if (AppConstants.useIpService) {
            ipAndDnsStateView.setText("正在使用IP访问服务器");
            ipAndDnsSwitchButton.setText("切换至DNS模式");
        } else {
            ipAndDnsStateView.setText("正在使用DNS访问服务器");
            ipAndDnsSwitchButton.setText("切换至IP模式");
        }
    }

    /**
     * Same pattern as revertButtonText, driven by the stored preference instead of a static flag.
     */
    private void updateServerDelayText() {
        if (isServerDelayTurnedOn()) {
            serverDelayStateView.setText("已开启服务器延时");
            serverDelaySwitchButton.setText("关闭服务器延时");
        } else {
            serverDelayStateView.setText("已关闭服务器延时");
            serverDelaySwitchButton.setText("开启服务器延时");
        }
    }

    /**
     * Appends "null" for a missing fix, else coordinates, accuracy, provider and formatted time;
     * sb is returned so callers can chain further appends.
     */
    private static StringBuilder appendLocationInfo(StringBuilder sb, Location location) {
        if (location == null) {
            sb.append("null");
        } else {
            sb.append("纬经度: " + CKUtil.coordToString(location.getLatitude()) + "," + CKUtil.coordToString(location.getLongitude()))
                    .append("; \n精度: " + location.getAccuracy())
                    .append("; 定位方式: " + location.getProvider())
                    .append("; \n时间: " + timeFormat.format(new Date(location.getTime())));
        }
        return sb;
    }

    /**
     * Joins the provider name and the four location sources into one string, with blank lines
     * between sections.
     */
    private String buildAllLocationInfo() {
        StringBuilder allLocationInfo = new StringBuilder();

        Location lastSetLocation = LocationMonitor.getInstance().getCurrentLocation();
        GeocodeAreaEntity geocodeAreaEntity = LocationMonitor.getInstance().getCurrentLocationAreaInfo();
        Location simulateLocation = LocationMonitor.getInstance().getDebugLocation();
        Location amapLocation = LocationMonitor.getInstance().getAmapLocation();

        allLocationInfo.append("当前定位方式: ").append(LocationMonitor.getInstance().getCurrentLocationProvider()).append("\n\n");
        allLocationInfo.append("最后展示位置: "); appendLocationInfo(allLocationInfo, lastSetLocation);
        allLocationInfo.append('\n').append(geocodeAreaEntity).append("\n\n");
        allLocationInfo.append("模拟位置: "); appendLocationInfo(allLocationInfo, simulateLocation).append("\n\n");
        allLocationInfo.append("amap位置: "); appendLocationInfo(allLocationInfo, amapLocation);

        return allLocationInfo.toString();
    }

    /**
     * Re-reads every diagnostic and location value into the already inflated views, registering
     * the listeners and the switch views again; it neither creates nor shows a popup.
     */
    private void refreshInfo() {
        TextView installationIdView = findView(R.id.installation_id);
        RcAccountEntity account = ChatManager.getInstance().getRcAccountEntity();
        installationIdView.setText("DeviceId: " + CKUtil.getDeviceInstallationId() +
                "\nCommitId: " + FileUtil.readAssetFile(context, "build_tag") +
                "\nrcId: " + (account == null ? null : account.rcId) +
                "\nlog文件名: " + LogUtil.getLogFileName() +
                "\nUmengChannel: " + Analytics.getChannel() +
                "\n应用最大内存：" + Formatter.formatFileSize(context, Runtime.getRuntime().maxMemory()) +
                "\nCPU个数：" + CKUtil.getCPUCoreNum() +
                "\nDisplayMetrics: " + context.getResources().getDisplayMetrics() +
                "\nStatusBarHeight: " + CKUtil.getStatusBarHeight(context) +
                "\nNavigationBarHeight: " + CKUtil.getNavigationBarHeight(context) +
                "\nOpenGL: " + ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().getGlEsVersion()
        );

        TextView pingStatusView = findView(R.id.textPingStatus);
        pingStatusView.setText(PingMonitor.getInstance().getPingStatus());

        TextView locationInfoView = findView(R.id.location_info);
        CameraPosition cameraPosition = this.mapboxMap.getCameraPosition();
        SpannableStringBuilder locationStringBuilder = new SpannableStringBuilder();
        locationStringBuilder.append("地图中心经纬度：[" + CKUtil.latLngToFormatString(cameraPosition.target.getLatitude(), cameraPosition.target.getLongitude()) + "]    复制\n");
        locationStringBuilder.setSpan(new CopyCameraCoordSpan(this, cameraPosition), locationStringBuilder.length() - 3, locationStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        locationStringBuilder.append("Debug经纬度: [" + CKUtil.latLngToFormatString(MapDebugView.debugLatLng.getLatitude(), MapDebugView.debugLatLng.getLongitude()) + "]    复制");
        locationStringBuilder.setSpan(new CopyDebugCoordSpan(this), locationStringBuilder.length() - 2, locationStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        locationInfoView.setMovementMethod(LinkMovementMethod.getInstance());
        locationInfoView.setText(locationStringBuilder);

        TextView confirmLocation = findView(R.id.confirm_location);
        confirmLocation.setText("确定模拟定位到此点吗? [" + CKUtil.latLngToFormatString(MapDebugView.debugLatLng.getLatitude(), MapDebugView.debugLatLng.getLongitude()) + "]");

        TextView allLocationInfoView = findView(R.id.allLocationInfo);

        // The location section comes from buildAllLocationInfo rather than inline appends.
        allLocationInfoView.setText(buildAllLocationInfo());

        findView(R.id.buttonGetAreaCode).setOnClickListener(this);
        findView(R.id.buttonSetCenter).setOnClickListener(this);
        findView(R.id.buttonDebugMapView).setOnClickListener(this);
        findView(R.id.buttonMovingLocation).setOnClickListener(this);
        findView(R.id.buttonStartDebugLocation).setOnClickListener(this);
        findView(R.id.setFPSTo30).setOnClickListener(this);
        findView(R.id.setFPSTo60).setOnClickListener(this);
        findView(R.id.cancel).setOnClickListener(this);

        ipAndDnsSwitchButton = findView(R.id.ipAndDNSSwitchBnt);
        ipAndDnsStateView = findView(R.id.ipAndDNSState);

        ipAndDnsSwitchButton.setOnClickListener(this);

        revertButtonText();

        serverDelayStateView = findView(R.id.serverDelayState);
        serverDelaySwitchButton = findView(R.id.serverDelayStateSWitchBnt);

        serverDelaySwitchButton.setOnClickListener(this);

        updateServerDelayText();

        findView(R.id.buttonOpenAppSetting).setOnClickListener(this);
        findView(R.id.buttonStopDebugLocation).setOnClickListener(this);
        findView(R.id.buttonRemoveLocation).setOnClickListener(this);
        findView(R.id.buttonClearServerAreaCache).setOnClickListener(this);
        findView(R.id.buttonClearLocalAreaCache).setOnClickListener(this);
        findView(R.id.buttonClearSp).setOnClickListener(this);
        findView(R.id.buttonOpenWebViewDebug).setOnClickListener(this);
        findView(R.id.buttonMemoryWarning).setOnClickListener(this);
        findView(R.id.buttonCopyFileToSdcard).setOnClickListener(this);
    }
}
