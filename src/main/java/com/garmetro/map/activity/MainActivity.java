/*
 * Runs the main map screen. A map fragment delivers the map through onMapReady, which wires map
 * clicks, long presses, marker clicks and camera changes into a POI detail panel opened by
 * showPoiDetail and closed by hidePoiDetail. Search results arrive through onNewIntent: it stores
 * them in featureEntities, puts matching marker views on the map and swaps the home search box for
 * the POI bar until resetToHome or openSearchbox clears them. Listeners registered in create and
 * resume are removed in destroy and pause. Dialogs shown through showAlertDialog are tracked so
 * destroy can dismiss any left open.
 */
package com.garmetro.map.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.activity.area.AreaActivity;
import com.garmetro.map.activity.chat.ChatHomePageActivity;
import com.garmetro.map.activity.routes.RoutesActivity;
import com.garmetro.map.cache.PoiNode;
import com.garmetro.map.cache.TypedPoi;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.entity.AccountInfo;
import com.garmetro.map.entity.BaseEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.GeocodeAreaEntity;
import com.garmetro.map.entity.PoiLikeEntity;
import com.garmetro.map.entity.ProductEntity;
import com.garmetro.map.fragment.GuideFragment;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.DeviceShakeManager;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.LocationToCityManager;
import com.garmetro.map.manager.MainMapStatusManager;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.manager.PoiLikeManager;
import com.garmetro.map.manager.ShakeListenerRegistry;
import com.garmetro.map.manager.ShareAvailability;
import com.garmetro.map.mapbox.CKMapboxMap;
import com.garmetro.map.mapbox.CKSupportMapFragment;
import com.garmetro.map.mapbox.MapReadyCallback;
import com.garmetro.map.mapbox.MyLocationButton;
import com.garmetro.map.mapbox.OfflineManager;
import com.garmetro.map.mapbox.MapboxUtils;
import com.garmetro.map.mapbox.station.CkPoiFeature;
import com.garmetro.map.mapbox.station.ClusterFeature;
import com.garmetro.map.mapbox.station.MapFeature;
import com.garmetro.map.mapbox.station.MapFeature2;
import com.garmetro.map.mapbox.station.OsmPoiFeature;
import com.garmetro.map.mapbox.station.PnFeature;
import com.garmetro.map.mapbox.station.PoiFeature;
import com.garmetro.map.mapbox.marker.CKBaseMarkerViewAdapter;
import com.garmetro.map.mapbox.marker.FocusMarker;
import com.garmetro.map.mapbox.marker.SearchResultMarkerViewOptions;
import com.garmetro.map.mapbox.marker.poi.PoiMarkerView;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.PoiLikeApi;
import com.garmetro.map.network.PoiReportApi;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.ApkUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.PoiTypesConfig;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.MapZoomButton;
import com.garmetro.map.view.poidetailview.PoiDetailView;
import com.garmetro.map.view.tips.ShowTipsView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.UiSettings;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * The activity implements all its listener interfaces itself, so registration passes this and
 * onInternalDestroy passes null or removes this to undo it.
 */
public class MainActivity extends BaseStatelessActivity
        implements
        DialogInterface.OnDismissListener,
        AccountListener,
        ShakeListenerRegistry.DeviceShakeListener,
        CKMapboxMap.OnMapClickListener,
        MapReadyCallback,
        CKBaseMarkerViewAdapter.OnMarkerViewAdapterItemClickListener,
        EventObserver,
        PoiDetailView.PoiDetailDragListener,
        PoiDetailView.PoiDetailEventListener,
        MapboxMap.OnCameraChangeListener,
        MapboxMap.OnMapLongClickListener
{
    private static final String TAG = "MainActivity";
    private static final String MAP_FRAGMENT_TAG = "tag_fragment_map";
    private static final String WX_LOGIN_PROGRESS_DIALOG_TAG = "wx_login_progress_dialog";
    private static final int REQUEST_CODE_PERMISSIONS = 110;
    /**
     * Holds the map of each MainActivity whose map is ready, in the order they became ready.
     * onMapReady appends and onInternalDestroy removes, so the last entry is the newest live map.
     * The list is static, so it outlives any one activity instance.
     */
    private static List<CKMapboxMap> sMapInstances = new ArrayList<>(1);
    /**
     * Non-null only while the switch-city bubble is on screen. showSwitchCityTips refuses to build
     * a second bubble while it is set, and dismissSwitchCityTips nulls it after dismissing.
     */
    ShowTipsView switchCityTips;
    /**
     * Non-null only while the first-run guide fragment is attached. The guide's start button
     * removes the fragment and nulls this field, which is the condition showSwitchCityTips waits
     * for.
     */
    @Nullable
    GuideFragment guideFragment;
    public ViewGroup homeButtonsContainer;
    /**
     * Start time of the newest like request. Each like callback keeps its own start time and acts
     * only if that still equals this field, so a late reply to an earlier tap cannot overwrite the
     * state set by a newer tap.
     */
    long lastLikeTime;
    /**
     * Null until onMapReady runs after getMapAsync, which is why almost every map step in this
     * class checks it first.
     */
    @Nullable
    CKMapboxMap mapboxMap;
    /**
     * Search-result markers, added in the same order as featureEntities, so a marker's index here
     * is the index of its entity there. Null when no result markers are on the map.
     */
    @Nullable
    private List<MarkerView> markerViews;
    private CKSupportMapFragment mapFragment;
    /**
     * Dialogs shown through showAlertDialog and not yet dismissed. onDismiss removes each one as
     * it closes, and onInternalDestroy dismisses whatever is still listed.
     */
    private ArrayList<DialogInterface> dialogs = new ArrayList<>();

    /**
     * The activity itself, kept in a field because inside the anonymous listeners below this
     * refers to the listener, not the activity.
     */
    private Context activityContext;
    private LinearLayout menuLayout;
    private TextView cityNameText;
    private TextView homeSearchText;
    private TextView poiTitleSearchBox;
    private TextView viewUnreadBulletinIcon;
    private View nearbyButton;
    private View chatButton;
    private View unreadPointView;
    private View poiPackButton;
    private View routeButton;
    private View kitButton;
    private View poiTitleBackView;
    private View poiTitleRightView;
    private RelativeLayout userLoginLayout;
    private RelativeLayout interactionLayout;
    private RelativeLayout mapControlButtons;
    private MapZoomButton mapZoomButton;
    private SimpleDraweeView littleHeaderPhoto;
    private SimpleDraweeView redPointView;
    /**
     * Current search results. Non-null and non-empty means result mode, which changes what a blank
     * map click and a city marker click do. Cleared by clearSearchResults and openSearchbox.
     */
    @Nullable
    private ArrayList<FeatureEntity> featureEntities;
    /**
     * Source of the current results, read from the intent in onNewIntent and passed on when a
     * result marker is tapped, so detail show events are recorded with that source.
     */
    private PoiEventRecordManager.PoiSource poiSource;
    /**
     * Index in featureEntities of the result whose detail opens first; onNewIntent reads it with a
     * default of 0.
     */
    private int targetIndex;
    /**
     * Highlight marker for the feature in the detail panel. showPoiDetail creates it on first use
     * and moves it afterwards; hidePoiDetail removes it and sets it back to null.
     */
    @Nullable
    private FocusMarker focusMarker;
    View searchBox;
    View poiBar;
    PoiDetailView poiDetailView;

    /**
     * 从最近创建的地图实例得到地图中心点坐标和地图缩放级别
     */
    @Nullable
    public static CameraPosition getMainActivityMapCenterAndMapZoom() {
        // Reads the last list entry, the most recently ready map, and copies only its target and
        // zoom into a new position, so bearing and tilt are dropped. The result is null when no
        // map is ready or the camera has no target.
        CameraPosition result = null;
        if (!sMapInstances.isEmpty()) {
            CameraPosition cameraPosition = sMapInstances.get(sMapInstances.size() - 1).getCameraPosition();
            if (cameraPosition.target != null) {
                result = new CameraPosition.Builder().target(cameraPosition.target).zoom(cameraPosition.zoom).build();
            }
        }
        return result;
    }

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        // The layout is set first because every findViewById below depends on it. Permissions are
        // requested next; the answer comes back in onRequestPermissionsResult.
        setContentView(R.layout.activity_main_old);

        // 请求位置和存储权限
        requestLocationAndStoragePermissions();

        activityContext = this;
        // The fragment is looked up by tag first. After the activity is recreated, the fragment
        // manager restores the earlier map fragment, so a new one is created and added only when
        // none exists.
        mapFragment = (CKSupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFragment == null) {
            mapFragment = CKSupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.mapboxMapViewContainer, mapFragment, MAP_FRAGMENT_TAG).commit();
        }
        mapFragment.setPage("main");
        mapFragment.setShowOfflineTips(true);
        // The map arrives later through onMapReady. Until then mapboxMap is null, and the views
        // below work without it.
        mapFragment.getMapAsync(this);
        // The zoom and location buttons are handed to the fragment, which drives them. The zoom
        // button is also kept in mapZoomButton so setZoomButtonMargin can move it.
        mapFragment.setMapZoomButton((MapZoomButton) findViewById(R.id.mapZoomButton));
        mapFragment.setMyLocationButton((MyLocationButton) findViewById(R.id.myLocationButton));

        // 初始化页面控件
        interactionLayout = (RelativeLayout) this.findViewById(R.id.relativeLayoutInteraction);
        redPointView = (SimpleDraweeView) this.findViewById(R.id.red_point);
        searchBox = findViewById(R.id.searchbox);
        poiBar = findViewById(R.id.id_poi_bar);
        poiTitleBackView = findViewById(R.id.awesomePoiTitleBack);
        poiTitleRightView = findViewById(R.id.buttonPoiTitleRight);
        poiTitleSearchBox = (TextView) findViewById(R.id.poi_title_searchbox);

        // The POI bar belongs to result mode, so the screen starts with it hidden and the home
        // search box showing.
        poiBar.setVisibility(View.GONE);
        poiDetailView = ((PoiDetailView) findViewById(R.id.poi_details));
        homeButtonsContainer = (ViewGroup) this.findViewById(R.id.homeButtonsContainer);


        mapControlButtons = (RelativeLayout) this.findViewById(R.id.relativeMapControlButtons);
        mapZoomButton = (MapZoomButton) this.findViewById(R.id.mapZoomButton);
        menuLayout = (LinearLayout) this.findViewById(R.id.ll_menu);
        cityNameText = (TextView) this.findViewById(R.id.tv_menu_city);
        homeSearchText = (TextView) this.findViewById(R.id.tv_searchbox_home_text);
        // The hint and the city label come from the city currently held by MainMapStatusManager;
        // onObserverEvent refreshes both when SelectedCityChanged arrives.
        homeSearchText.setHint(getHomeSearchText(MainMapStatusManager.getMapModeCityCode()));
        cityNameText.setText(MainMapStatusManager.getMapModeCityEntity().city);
        userLoginLayout = (RelativeLayout) this.findViewById(R.id.rl_home_user_login);
        littleHeaderPhoto = (SimpleDraweeView) this.findViewById(R.id.little_header_photo);
        nearbyButton = this.findViewById(R.id.nearby);
        chatButton = this.findViewById(R.id.chat);
        poiPackButton = this.findViewById(R.id.frameButtonPoiPack);
        routeButton = this.findViewById(R.id.route);
        kitButton = this.findViewById(R.id.frameButtonKit);
        unreadPointView = findViewById(R.id.view_unread_point);
        viewUnreadBulletinIcon = (TextView) findViewById(R.id.view_unread_bulletin_icon);
        // Brings the avatar, chat marks, tips dot and PC2018 entrance in line with the current
        // state before any event can update them.
        refreshAvatar();
        updateUnreadIndicators();
        updateRedPoint();
        updatePC2018Entrance();

        poiDetailView.setPoiDetailDragEventListener(this);
        poiDetailView.setPoiDetailEventListener(this);
        poiTitleSearchBox.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openSearchbox();
            }
        });
        // The back arrow on the POI bar leaves result mode entirely: markers and results are
        // cleared, the search box returns and the detail panel closes.
        poiTitleBackView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                resetToHome();
            }
        });

        poiTitleRightView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openTranslate();
            }
        });
        homeSearchText.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openSearchbox();
            }
        });
        nearbyButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ShakeHomeActivity.startActivity(MainActivity.this, false);
            }
        });
        // The feature in the detail panel, if any, is passed as the route's end point. With no
        // feature in the panel the routes screen opens without one.
        routeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(MainActivity.this, RoutesActivity.class);
                if (poiDetailView.getFeatureEntity() != null) {
                    intent.putExtra("endEntity", poiDetailView.getFeatureEntity());
                }
                startActivity(intent);

            }
        });
        chatButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(MainActivity.this, ChatHomePageActivity.class));
            }
        });
        poiPackButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ShakeHomeActivity.startActivity(MainActivity.this, false);
            }
        });
        kitButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                CKWebActivity.startGeneralActivity(MainActivity.this, BaseRequest.getRequestUrl(AppConstants.JINNANG_PATH, null), false, null);
            }
        });
        userLoginLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(MainActivity.this, UserHomeActivity.class));
            }
        });
        menuLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(MainActivity.this, AreaActivity.class));
            }
        });
        // These registrations pair with the removals in onInternalDestroy, and each event name
        // listed here has a case in onObserverEvent.
        AccountManager.getInstance().addEventListener(this);
        EventPublisher.addObserver(this, "SelectedCityChanged");
        EventPublisher.addObserver(this, "AppConfigChanged");
        EventPublisher.addObserver(this, "ChatUnreadCountChanged");
        EventPublisher.addObserver(this, "ChatUnreadBulletinChanged");
        EventPublisher.addObserver(this, "SwitchCurrentOfflineTile");

        // The guide shows only when preferences allow it. Its start button removes it with
        // commitAllowingStateLoss, so a click that arrives after state saving does not throw; then
        // it nulls the field and tries the city bubble.
        if (AppPreferences.guideEnabled()) {
            guideFragment = new GuideFragment();
            guideFragment.setListener(new GuideFragment.GuideStartListener() {
                @Override
                public void onGuideStartButtonClick() {
                    getSupportFragmentManager().beginTransaction().remove(guideFragment).commitAllowingStateLoss();
                    guideFragment = null;
                    showSwitchCityTips();
                }
            });
            getSupportFragmentManager().beginTransaction().replace(R.id.guideAndMainContainer, guideFragment).commit();

        }
        // This call does nothing while the guide is showing, because showSwitchCityTips needs
        // guideFragment to be null. In that case, the tips appear from onGuideStartButtonClick instead.
        showSwitchCityTips();
    }

    private void showGuide() {
        if (AppPreferences.guideEnabled()) {
            guideFragment = new GuideFragment();
            guideFragment.setListener(new GuideFragment.GuideStartListener() {
                @Override
                public void onGuideStartButtonClick() {
                    getSupportFragmentManager().beginTransaction().remove(guideFragment).commitAllowingStateLoss();
                    guideFragment = null;
                    showSwitchCityTips();
                }
            });
            getSupportFragmentManager().beginTransaction().replace(R.id.guideAndMainContainer, guideFragment).commit();

        }
    }

    private void initViews() {
        interactionLayout = (RelativeLayout) this.findViewById(R.id.relativeLayoutInteraction);
        redPointView = (SimpleDraweeView) this.findViewById(R.id.red_point);
        searchBox = findViewById(R.id.searchbox);
        poiBar = findViewById(R.id.id_poi_bar);
        poiTitleBackView = findViewById(R.id.awesomePoiTitleBack);
        poiTitleRightView = findViewById(R.id.buttonPoiTitleRight);
        poiTitleSearchBox = (TextView) findViewById(R.id.poi_title_searchbox);

        poiBar.setVisibility(View.GONE);
        poiDetailView = ((PoiDetailView) findViewById(R.id.poi_details));
        homeButtonsContainer = (ViewGroup) this.findViewById(R.id.homeButtonsContainer);


        mapControlButtons = (RelativeLayout) this.findViewById(R.id.relativeMapControlButtons);
        mapZoomButton = (MapZoomButton) this.findViewById(R.id.mapZoomButton);
        menuLayout = (LinearLayout) this.findViewById(R.id.ll_menu);
        cityNameText = (TextView) this.findViewById(R.id.tv_menu_city);
        homeSearchText = (TextView) this.findViewById(R.id.tv_searchbox_home_text);
        homeSearchText.setHint(getHomeSearchText(MainMapStatusManager.getMapModeCityCode()));
        cityNameText.setText(MainMapStatusManager.getMapModeCityEntity().city);
        userLoginLayout = (RelativeLayout) this.findViewById(R.id.rl_home_user_login);
        littleHeaderPhoto = (SimpleDraweeView) this.findViewById(R.id.little_header_photo);
        nearbyButton = this.findViewById(R.id.nearby);
        chatButton = this.findViewById(R.id.chat);
        poiPackButton = this.findViewById(R.id.frameButtonPoiPack);
        routeButton = this.findViewById(R.id.route);
        kitButton = this.findViewById(R.id.frameButtonKit);
        unreadPointView = findViewById(R.id.view_unread_point);
        viewUnreadBulletinIcon = (TextView) findViewById(R.id.view_unread_bulletin_icon);
        refreshAvatar();
        updateUnreadIndicators();
        updateRedPoint();
        updatePC2018Entrance();
    }

    /**
     * At most one chat mark shows. Unread bulletins take priority and show their icon. Otherwise
     * unread group messages show the dot, and with neither both are hidden. Example: 2 bulletins
     * and 5 group messages show only the bulletin icon.
     */
    private void updateUnreadIndicators() {
        ChatManager chatManager = ChatManager.getInstance();
        int totalUnreadBulletinCount = chatManager.getTotalUnreadBulletinCount();
        if (totalUnreadBulletinCount > 0) {
            viewUnreadBulletinIcon.setVisibility(View.VISIBLE);
            unreadPointView.setVisibility(View.GONE);
        } else {
            int allGroupUnreadCount = chatManager.getAllGroupUnreadCount();
            if (allGroupUnreadCount > 0) {
                unreadPointView.setVisibility(View.VISIBLE);
                viewUnreadBulletinIcon.setVisibility(View.GONE);
            } else {
                unreadPointView.setVisibility(View.GONE);
                viewUnreadBulletinIcon.setVisibility(View.GONE);
            }
        }
    }

    private void refreshRedPoint() {
        updateRedPoint();
    }

    @Override
    public void onObserverEvent(String eventId, Object param) {
        switch (eventId) {
            case "SelectedCityChanged":
                // Here the city text is set as the box's text, whereas onInternalCreate set it as
                // the hint.
                homeSearchText.setText(getHomeSearchText(MainMapStatusManager.getMapModeCityCode()));
                cityNameText.setText(MainMapStatusManager.getMapModeCityEntity().city);
                hidePoiDetail();
                showCityMap();
                updatePC2018Entrance();
                break;
            case "AppConfigChanged":
                updateRedPoint();
                updatePC2018Entrance();
                checkAppUpdate();
                break;
            case "ChatUnreadCountChanged":
                updateUnreadIndicators();
                updateRedPoint();
                break;
            case "ChatUnreadBulletinChanged":
                updateUnreadIndicators();
                break;
            case "SwitchCurrentOfflineTile":
                // The param must be the tile folder name as a String; any other type is ignored.
                // The city switches, with use_offline as the reason, only when the downloaded
                // tile, its offline tile and its city code are all present.
                if (param instanceof String) {
                    String selectedTileFolderName = (String) param;
                    OfflineManager.DownloadTileInfo downloadedTile = OfflineManager.getInstance().getDownloadedTile(selectedTileFolderName);
                    if (downloadedTile != null && downloadedTile.getOfflineTile() != null && downloadedTile.getOfflineTile().citycode != null) {
                        MainMapStatusManager.getMapModeStatus().setCityCode(downloadedTile.getOfflineTile().citycode, "use_offline");
                    }
                }
                break;
            default:
                break;
        }
    }

    public Spannable getHomeSearchText(String currentCityCode) {
        // Builds prefix + city name + a fixed suffix and colors only the city name red
        // (0xffff0000). The span runs from the prefix length to the prefix length plus the name
        // length. With a 2-character prefix and a 3-character city name, characters 2 up to 5 are
        // colored.
        String prefix = CKMapApplication.getContext().getString(R.string.search_in);
        String cityName = AreasManager.getCityEntity(currentCityCode).city;
        int prefixLen = prefix.length();
        String searchText = prefix + cityName + "搜索吃喝玩乐";
        return CKUtil.getColorSpan(searchText, prefixLen, prefixLen + cityName.length(), 0xffff0000);
    }

    /**
     * Stored in seconds, since checkAppUpdate saves cur / 1000 here. The install-prompt time it
     * compares separately is in milliseconds.
     */
    private static long getLastShowDialogTime() {
        return AppPreferences.getGlobalSp().getLong("lastShowDialogTime", 0);
    }

    private static void setLastShowDialogTime(long lastShowDialogTime) {
        AppPreferences.getGlobalSp().edit().putLong("lastShowDialogTime", lastShowDialogTime).apply();
    }

    private void checkAppUpdate() {
        // Does nothing unless CKUtil reports that a newer version can be installed.
        if (CKUtil.canUpgradeAppVersion()) {
            ConnectivityManager cmMgr = (ConnectivityManager) CKMapApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cmMgr.getActiveNetworkInfo();
            // Only a connected Wi-Fi network starts a background download. If a package is not
            // ready yet, the download starts with argument false and the method returns without
            // showing any prompt. Mobile data and no network fall through to the prompts below.
            if (netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (!ApkUtil.isLatestVersionApkReadyToInstall()) {
                    ApkUtil.startApkDownloadAndInstall(false);
                    return;
                }
            }
            // 提醒有新的安装包
            long cur = System.currentTimeMillis();
            // A ready package is offered at most once per 86400000 ms (24 hours). The time is
            // saved before the notification and dialog appear, so closing the dialog does not
            // bring it back on the next resume.
            if (ApkUtil.isLatestVersionApkReadyToInstall()) {
                if (cur - AppPreferences.getShowInstallApkTime() >= 86400000L) {
                    AppPreferences.setShowInstallApkTime(cur);
                    ApkUtil.showInstallNotification();
                    AlertDialog dialog = ApkUtil.createInstallApkDialog(MainActivity.this);
                    showAlertDialog(dialog);
                }
            } else if ((cur / 1000 - getLastShowDialogTime()) >= AppConfig.showAppUpdateDialogIntervalSec()) {
                setLastShowDialogTime(cur / 1000);
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("即将为你下载最新版本，愿意不？")
                        .setNegativeButton("不了", null)
                        .setPositiveButton("我愿意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The download starts here only after the user accepts; declining
                                // stores nothing further, since the ask time was already saved.
                                ApkUtil.startApkDownloadAndInstall(true);
                            }
                        }).create();
                showAlertDialog(dialog);
            }
        }
    }

    private void refreshAvatar() {
        // When logged out, the image is cleared by passing an empty URI. This is called on create
        // and again from each login and logout callback.
        if (AccountManager.getInstance().isLoggedIn()) {
            AccountInfo userInfo = AccountManager.getInstance().getAccountInfo();
            littleHeaderPhoto.setImageURI(userInfo.avatar);
        } else {
            littleHeaderPhoto.setImageURI("");
        }
    }

    private void updatePC2018Entrance() {
        // Starts hidden. The value from ShareAvailability decides: all shows the entrance
        // everywhere, kr needs a kr match, and any other value, including null, keeps it hidden.
        boolean showPC2018Entrance = false;
        String showPC2018 = ShareAvailability.getShowPC2018();
        // For kr, the map's current city area code is checked first; only if that does not match
        // is the device's located area checked.
        if ("all".equals(showPC2018)) {
            showPC2018Entrance = true;
        } else if ("kr".equals(showPC2018)) {
            // 显示韩国入口:根据当前城市和定位的地区信息判定。
            CityEntity cityEntity = MainMapStatusManager.getMapModeCityEntity();
            if (cityEntity != null && cityEntity.areacode.equals("kr")) {
                showPC2018Entrance = true;
            } else {
                GeocodeAreaEntity areaInfo = LocationMonitor.getInstance().getCurrentLocationAreaInfo();
                if (areaInfo != null && "kr".equals(areaInfo.area)) {
                    showPC2018Entrance = true;
                }
            }
        }
        // The result always goes to the fragment, so this call both shows and hides the entrance.
        mapFragment.refreshPC2018Entrance(showPC2018Entrance);
    }

    private void updateRedPoint() {
        // The dot follows UserHomeActivity's new-tips flag and is refreshed on create, resume,
        // config changes and chat count changes.
        boolean hasNewTips = UserHomeActivity.hasNewTips();
        redPointView.setVisibility(hasNewTips ? View.VISIBLE : View.GONE);
    }

    private void onFeatureClick(@NonNull final MapFeature2 feature, @Nullable final Marker marker, @NonNull final PoiEventRecordManager.PoiSource poiSource) {
        // Feature clicks are ignored until the map is ready. The feature's coordinates become the
        // camera target for every branch below.
        if (mapboxMap != null) {
            LatLng targetLatLng = new LatLng(feature.getGeometry().latitude(), feature.getGeometry().longitude());
            // Dispatch is on the feature's class. Position features only pan, OSM POIs open the
            // detail at once, clusters zoom in and CK POIs follow their type's category. A class
            // not listed does nothing.
            if (feature instanceof PnFeature) {
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(targetLatLng));
            } else if (feature instanceof OsmPoiFeature) {
                // 显示详情
                showPoiDetail((OsmPoiFeature) feature, marker, poiSource);
            } else if (feature instanceof ClusterFeature) {
                // A cluster zooms in by 3 levels around itself, for example from zoom 11 to 14, so
                // its members can spread out.
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(targetLatLng, mapboxMap.getCameraPosition().zoom + 3.0));
            } else if (feature instanceof CkPoiFeature) {
                CkPoiFeature ckPoiFeature = (CkPoiFeature) feature;
                // The category comes from PoiTypesConfig for the feature's type. general and
                // area_name only pan; categories not listed do nothing.
                switch (PoiTypesConfig.getInstance().getConfigForType(ckPoiFeature.getType()).category) {
                    case "general":
                        mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(targetLatLng));
                        break;
                    case "area_name":
                        mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(targetLatLng));
                        break;
                    case "jump_detail":
                        String areaCode = ckPoiFeature.getAreaCode();
                        // Fetches the full entity asynchronously and opens the web detail only if
                        // it has one. Errors are dropped, so a failed fetch leaves the screen
                        // unchanged.
                        PoiManager.getInstance().getFeatureEntity(ckPoiFeature.getPid(), areaCode, new ResultCallback<FeatureEntity>() {
                            @Override
                            public void onError(Request request, Exception e) {
                            }

                            @Override
                            public void onResponse(final FeatureEntity response) {
                                if (response.hasDetail()) {
                                    PoiWebActivity.startActivity(MainActivity.this, response, "poi_web_type_detail");
                                }
                            }
                        });
                        break;
                    case "show_detail":
                        // The detail opens in onFinish, after the pan ends. If the animation is
                        // cancelled, for instance by another camera move, onCancel does nothing
                        // and no detail is shown.
                        MapboxMap.CancelableCallback callback = new MapboxMap.CancelableCallback() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onFinish() {
                                showPoiDetail((CkPoiFeature) feature, marker, poiSource);
                            }
                        };
                        mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(targetLatLng), callback);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showPoiDetail(@NonNull PoiFeature feature, @Nullable Marker selectedMarker, @NonNull PoiEventRecordManager.PoiSource poiSource) {
        if (mapboxMap != null) {
            // A single focus marker is reused: it is created on the first call and moved on later
            // ones until hidePoiDetail removes it.
            if (focusMarker == null) {
                focusMarker = FocusMarker.addFocusMarker(mapboxMap, feature);
            } else {
                focusMarker.update(mapboxMap, feature, true);
            }
            // All markers are deselected first, so afterwards only the passed marker, if any, and
            // the focus marker are selected.
            mapboxMap.deselectMarkers();
            if (selectedMarker != null) {
                mapboxMap.selectMarker(selectedMarker);
            }
            focusMarker.selectMarker(mapboxMap);
        }
        // The panel is updated even when the map is not ready yet; only the marker steps above
        // depend on it.
        poiDetailView.setVisibility(View.VISIBLE);
        poiDetailView.update(feature, poiSource, null);
        // GONE switches to detail mode: the home buttons and route button hide, and the map
        // controls move up above the panel.
        setPoiModeVisibility(View.GONE);

        if (feature instanceof CkPoiFeature) {
            CkPoiFeature ckPoiFeature = (CkPoiFeature) feature;
            //custom的点不需要传给后台
            String areaCode = ckPoiFeature.getAreaCode();
            // A show event is recorded only for points that are not custom locations and only when
            // the source has a name. Long-press points and unnamed sources are not recorded.
            if (!ckPoiFeature.isCustomLocationType() && poiSource.getCKSourceName() != null) {
                PoiEventRecordManager.recordShowEvent(ckPoiFeature.getPid(), areaCode, poiSource.getCKSourceName());
            }
        }
    }

    final void hidePoiDetail() {
        // The focus marker is removed only when both the map and the marker exist. The field is
        // then set to null so the next showPoiDetail builds a new one.
        if (mapboxMap != null && focusMarker != null) {
            mapboxMap.deselectMarkers();
            focusMarker.removeFocusMarker(mapboxMap);
            focusMarker = null;
        }
        // Panel and home controls are reset even before the map is ready.
        poiDetailView.setVisibility(View.GONE);
        poiDetailView.clear();
        setPoiModeVisibility(View.VISIBLE);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Receives search results. Old result markers are cleared first, then the results, source
        // and target index are read from the new intent.
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; without it the reads below would see
        // the intent that first started the activity.
        setIntent(intent);
        clearSearchResults();
        // The list is read from the new intent, and targetIndex defaults to 0 when the extra is
        // missing.
        featureEntities = (ArrayList<FeatureEntity>) getIntent().getSerializableExtra("search_result_feature_array");
        poiSource = (PoiEventRecordManager.PoiSource) getIntent().getSerializableExtra("search_result_source");
        targetIndex = getIntent().getIntExtra("search_result_target_index", 0);
        FeatureEntity theFeatureEntity = null;
        if (featureEntities != null && !featureEntities.isEmpty()) {
            theFeatureEntity = featureEntities.get(targetIndex);
        }
        // No usable target, or a city target, drops the results. If a detail is already open, its
        // panel mode stays; otherwise home controls return and marker selection is cleared. In
        // both cases the search box shows and the POI bar hides.
        if (theFeatureEntity == null || theFeatureEntity.isCityType()) {
            featureEntities = null;
            if (poiDetailView.getVisibility() == View.VISIBLE) {
                setPoiModeVisibility(View.GONE);
            } else {
                setPoiModeVisibility(View.VISIBLE);
                if (mapboxMap != null) {
                    mapboxMap.deselectMarkers();
                }
            }
            searchBox.setVisibility(View.VISIBLE);
            poiBar.setVisibility(View.GONE);
        }
        EmptyActivity.startEmptyActivity(this);
        if (theFeatureEntity != null) {
            // A city target closes any detail and flies to the current mode city's position at its
            // maxzoom.
            if (theFeatureEntity.isCityType()) {
                hidePoiDetail();
                if (mapboxMap != null) {
                    CityEntity city = MainMapStatusManager.getMapModeCityEntity();
                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(city.lat, city.lng))
                            .zoom(city.maxzoom)
                            .build();
                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                }
            } else {
                // 显示poi_bar，并且隐藏searchbox
                poiBar.setVisibility(View.VISIBLE);
                // A POI target enters result mode: the POI bar shows the target's title and the
                // home search box hides.
                searchBox.setVisibility(View.GONE);
                poiTitleSearchBox.setText(theFeatureEntity.properties.title);
                //对地图进行缩放或平移操作
                if (mapboxMap != null) {
                    // With several results the camera fits all of them, with padding of 30, 70, 30
                    // and 150 dp for left, top, right and bottom.
                    if (featureEntities.size() > 1) {
                        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (FeatureEntity feature : featureEntities) {
                            builder.include(feature.getLatLng());
                        }
                        final LatLngBounds latLngBounds = builder.build();
                        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds,
                                CKUtil.dip2px(30),
                                CKUtil.dip2px(70),
                                CKUtil.dip2px(30),
                                CKUtil.dip2px(150)));
                    } else {
                        // With a single result the camera flies to it at its own zoom, but never
                        // below 16. Zoom 12 becomes 16; zoom 18 stays 18.
                        CameraPosition position = new CameraPosition.Builder()
                                .target(theFeatureEntity.getLatLng())
                                .zoom(Math.max(theFeatureEntity.properties.zoom, 16))
                                .build();
                        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                    }
                }
                // 添加搜索结果的marker，并显示目标结果的详情
                addSearchMarkers(featureEntities, targetIndex, poiSource);

            }
        }
    }

    private void addSearchMarkers(@NonNull ArrayList<FeatureEntity> list, int targetIndex, @NonNull PoiEventRecordManager.PoiSource ckSource) {
        // Adds one marker per entity in list order, so markerViews indices match the list. The
        // target's marker is the one selected. The detail still opens without a map, just without
        // a selected marker.
        FeatureEntity theFeatureEntity = list.get(targetIndex);
        Marker selectedMarker = null;
        if (mapboxMap != null) {
            ArrayList<BaseMarkerViewOptions> markersOptions = new ArrayList<>(list.size());
            for (FeatureEntity feature : list) {
                markersOptions.add(new SearchResultMarkerViewOptions().position(feature.getLatLng()));
            }
            // The returned views are kept so clearSearchResults can remove them and marker clicks
            // can be mapped back to entities by index.
            markerViews = mapboxMap.addMarkerViews(markersOptions);
            selectedMarker = markerViews.get(targetIndex);
            //对地图进行缩放或平移操作
            CameraPosition position = new CameraPosition.Builder()
                    .target(theFeatureEntity.getLatLng())
                    .zoom(Math.min(16, theFeatureEntity.properties.zoom))
                    .build();
            // The camera jumps to the target without animation, with zoom capped at 16: zoom 18
            // becomes 16, zoom 12 stays 12.
            mapboxMap.setCameraPosition(position);
        }


        // If no CK feature can be built from the entity, markers stay but no detail opens.
        CkPoiFeature ckFeatureProperties = MapFeature.createCKPoiFeatureProperties(theFeatureEntity);
        if (ckFeatureProperties != null) {
            showPoiDetail(ckFeatureProperties, selectedMarker, ckSource);
        }

    }

    final void clearSearchResults() {
        // Markers are removed only once the map exists. featureEntities is cleared either way,
        // which ends result mode for blank-map clicks.
        if (mapboxMap != null && markerViews != null) {
            mapboxMap.removeAnnotations(markerViews);
            markerViews = null;
        }
        featureEntities = null;

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Each return to the screen rechecks app updates, the PC2018 entrance and the tips dot,
        // because these can change while other screens are open.
        super.onResume();
        checkAppUpdate();
        updatePC2018Entrance();
        updateRedPoint();
        // The city bubble is hidden while the POI bar (result mode) is showing. INVISIBLE keeps
        // its layout space.
        if (switchCityTips != null) {
            switchCityTips.setVisibility(poiBar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }

        // The tip shows only if the stored id equals the current account's id. The key is removed
        // before the dialog opens, so a later resume finds nothing and does not show it again.
        if (AccountManager.getInstance().isLoggedIn() &&
                AppPreferences.getGlobalSp().getString("global_sp_key_show_login_success_chat_tips", "").equals(AccountManager.getInstance().getUserCKID())) {
            AppPreferences.getGlobalSp().edit().remove("global_sp_key_show_login_success_chat_tips").apply();
            AlertDialog dialog = CKUtil.createLoginSuccessChatTipsDialog(MainActivity.this, R.string.login_success_not_for_chat_and_login, true);
            showAlertDialog(dialog);
        }
        // The shake listener lives from resume to pause, so only the screen in the foreground
        // reacts to shakes.
        DeviceShakeManager.getInstance().addDeviceShakeListener(this);
    }

    @Override
    public void onPause() {
        DeviceShakeManager.getInstance().removeDeviceShakeListener(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the camera so onMapReady can restore it on a later launch when the user is
        // unlocated or located in China.
        if(mapboxMap!=null){
            AppPreferences.setLastLauncherMainCameraCenter(mapboxMap.getCameraPosition());
        }

        // Any login progress dialog still open is closed when the screen stops.
        dismissProgressDialog(WX_LOGIN_PROGRESS_DIALOG_TAG);
    }

    private void registerPoiDetailListeners() {
        poiDetailView.setPoiDetailDragEventListener(this);
        poiDetailView.setPoiDetailEventListener(this);
        poiTitleSearchBox.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openSearchbox();
            }
        });
        poiTitleBackView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                resetToHome();
            }
        });

        poiTitleRightView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openTranslate();
            }
        });
        homeSearchText.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                openSearchbox();
            }
        });
        nearbyButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ShakeHomeActivity.startActivity(MainActivity.this, false);
            }
        });
        routeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent intent = new Intent(MainActivity.this, RoutesActivity.class);
                if (poiDetailView.getFeatureEntity() != null) {
                    intent.putExtra("endEntity", poiDetailView.getFeatureEntity());
                }
                startActivity(intent);

            }
        });
        chatButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(MainActivity.this, ChatHomePageActivity.class));
            }
        });
        poiPackButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ShakeHomeActivity.startActivity(MainActivity.this, false);
            }
        });
        kitButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                CKWebActivity.startGeneralActivity(MainActivity.this, BaseRequest.getRequestUrl(AppConstants.JINNANG_PATH, null), false, null);
            }
        });
        userLoginLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(MainActivity.this, UserHomeActivity.class));
            }
        });
        menuLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(MainActivity.this, AreaActivity.class));
            }
        });
    }

    private void resetToHome() {
        // Leaves result mode in three steps: markers and results cleared, search box back in place
        // of the POI bar, then detail panel closed.
        clearSearchResults();
        searchBox.setVisibility(View.VISIBLE);
        poiBar.setVisibility(View.GONE);
        hidePoiDetail();
    }

    private void openTranslate() {
        // Opens the assistant chat with MAIN_VIEW as its origin; used by the POI bar's right
        // button and after a ReadMsg login.
        ChatManager.getInstance().startAssistantChat(this, ChatManager.ChatFrom.MAIN_VIEW);
    }

    private void removeMapListeners() {
        if (mapboxMap != null) {

            mapboxMap.setOnMapClickListener(null);
            mapboxMap.setOnMapLongClickListener(null);
            mapboxMap.setOnCameraChangeListener(null);
        }
        if (mapFragment != null) {
            mapFragment.setOnMarkerViewAdapterItemClickListener(null);

            mapFragment.setOnMapLogoClickListener(null);
        }
        poiBar.setOnClickListener(null);
        homeSearchText.setOnClickListener(null);
        nearbyButton.setOnClickListener(null);
        chatButton.setOnClickListener(null);
        poiPackButton.setOnClickListener(null);
        routeButton.setOnClickListener(null);
        userLoginLayout.setOnClickListener(null);
        menuLayout.setOnClickListener(null);
        poiDetailView.setPoiDetailEventListener(null);
    }

    /**
     * 处理返回键：展开或关闭POI详情、回到搜索页，否则将任务移到后台
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        // Only back key-down is handled here and reported as consumed; every other event,
        // including back key-up, goes to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // In result mode, a panel that is showing but not fully open is opened fully;
            // otherwise the search screen opens.
            if (poiBar.getVisibility() == View.VISIBLE) {
                if (poiDetailView.getVisibility() == View.VISIBLE && poiDetailView.getCurrentDragStatus() != PoiDetailView.DragStatus.OPEN) {
                    poiDetailView.setCurrentDragStatusToOpen();
                } else {
                    openSearchbox();
                }
            } else if (poiDetailView.getVisibility() == View.VISIBLE) {
                // On the home screen, a fully open panel is closed, after clearing any selected
                // markers. A partly open panel is opened fully instead.
                if (poiDetailView.getCurrentDragStatus() == PoiDetailView.DragStatus.OPEN) {
                    if (mapboxMap != null && mapboxMap.getSelectedMarkers() != null && mapboxMap.getSelectedMarkers().size() > 0) {
                        mapboxMap.deselectMarkers();
                    }
                    hidePoiDetail();
                } else {
                    poiDetailView.setCurrentDragStatusToOpen();
                }
            } else {
                // With nothing open, the task moves to the background instead of the activity
                // finishing, so the map stays loaded.
                moveTaskToBack(true);
            }
            handled = true;
        } else {
            // Non-back keys and back key-up keep their default handling.
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    final void openSearchbox() {
        // Clears the selection and detail and drops the results before leaving for the search
        // screen.
        if (mapboxMap != null) {
            mapboxMap.deselectMarkers();
        }
        hidePoiDetail();
        //清空searchResult
        featureEntities = null;
        Intent intent = new Intent(this, SearchboxActivity.class);
        // reset false is passed here, while onNearClicked passes true together with a feature.
        intent.putExtra("reset", false);
        // REORDER_TO_FRONT brings an existing search screen forward rather than stacking another
        // instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    protected final void onInternalDestroy() {
        // This map is removed from the static list first, so the static getter cannot return it
        // once the activity is gone.
        sMapInstances.remove(mapboxMap);
        // 解除地图和控件的监听
        if (mapboxMap != null) {
            // The map and fragment listeners point back at this activity and are cleared so they
            // stop calling it.
            mapboxMap.setOnMapClickListener(null);
            mapboxMap.setOnMapLongClickListener(null);
            mapboxMap.setOnCameraChangeListener(null);
        }
        if (mapFragment != null) {
            mapFragment.setOnMarkerViewAdapterItemClickListener(null);
            mapFragment.setOnMapLogoClickListener(null);
        }
        poiBar.setOnClickListener(null);
        homeSearchText.setOnClickListener(null);
        nearbyButton.setOnClickListener(null);
        chatButton.setOnClickListener(null);
        poiPackButton.setOnClickListener(null);
        routeButton.setOnClickListener(null);
        userLoginLayout.setOnClickListener(null);
        menuLayout.setOnClickListener(null);
        poiDetailView.setPoiDetailEventListener(null);
        // Walks backward, so if onDismiss removes a dialog while it is being dismissed, the lower
        // indices still point at dialogs not yet dismissed. clear then empties the list.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            new StringBuilder("dismissAllDialog dismiss: ").append(dialogs.get(i));
            dialogs.get(i).dismiss();
        }
        dialogs.clear();
        // Mirrors the five registrations in onInternalCreate, followed by the account listener.
        EventPublisher.removeObserver(this, "ChatUnreadCountChanged");
        EventPublisher.removeObserver(this, "SelectedCityChanged");
        EventPublisher.removeObserver(this, "AppConfigChanged");
        EventPublisher.removeObserver(this, "ChatUnreadBulletinChanged");
        EventPublisher.removeObserver(this, "SwitchCurrentOfflineTile");
        AccountManager.getInstance().removeEventListener(this);
    }


    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose loginPurpose) {
        // For every purpose, the login progress dialog closes and the avatar refreshes before the
        // purpose-specific step.
        dismissProgressDialog(WX_LOGIN_PROGRESS_DIALOG_TAG);
        refreshAvatar();
        // LikePost is the like-login started from the like dialog. ReadMsg opens the assistant chat
        // and stores this account's id, so onResume can show the tip once.
        switch (loginPurpose) {
            // The toast uses the application context; the dialog goes through showAlertDialog so
            // it is tracked like the others.
            case LikePost:
                Toast.makeText(CKMapApplication.getContext(), R.string.toast_login_success, Toast.LENGTH_SHORT).show();
                AlertDialog dialog = CKUtil.createLoginSuccessChatTipsDialog(this, R.string.login_success_for_like, true);
                showAlertDialog(dialog);
                break;
            case ReadMsg:
                openTranslate();
                AppPreferences.getGlobalSp().edit().putString("global_sp_key_show_login_success_chat_tips", AccountManager.getInstance().getUserCKID()).apply();
                Analytics.onEvent("funnel_login_success", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccountLoggedOut() {
        refreshAvatar();
    }

    @Override
    public void onAccountFailedToLogIn(String message) {
        dismissProgressDialog(WX_LOGIN_PROGRESS_DIALOG_TAG);
    }

    @Override
    public void onAccountRefreshInfo() {

    }

    @Override
    public void onAccountFailedToRefreshInfo(String message) {

    }

    private void requestLocationAndStoragePermissions() {
        // Requests only the permissions not yet granted, at most two. If both are already granted
        // no request is made, and onRequestPermissionsResult does not run for this code.
        ArrayList<String> permissionsToRequest = new ArrayList<>(2);
        if (!CKUtil.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!CKUtil.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    REQUEST_CODE_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            ArrayList<String> deniedPermissions = new ArrayList<>(2);
            // permissions and grantResults are parallel arrays; every entry not granted is
            // collected. Example: location granted and storage denied gives one label in the
            // message.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                }
            }
            // When everything was granted no dialog shows.
            if (deniedPermissions.size() > 0) {
                String deniedLabel = permissionsLabel(deniedPermissions);
                String dialogMessage = "开启" + deniedLabel + "权限后，能更好地体验示例应用，开启步骤：权限－打开" + deniedLabel + "权限。";
                showPermissionDeniedDialog(dialogMessage);
            }
        }
    }

    private static String permissionsLabel(ArrayList<String> permissions) {
        // Maps each permission to its label in order. An unknown permission becomes an empty
        // label, so joining [unknown, storage] gives a leading separator.
        String[] permissionLabels = new String[permissions.size()];
        String permission;
        for (int i = 0; i < permissions.size(); i++) {
            permission = permissions.get(i);
            switch (permission) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    permission = "位置";
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    permission = "存储";
                    break;
                default:
                    permission = "";
                    break;
            }
            permissionLabels[i] = permission;
        }
        // Labels are joined with 、 between them, so two denied permissions produce one combined
        // label.
        return TextUtils.join("、", permissionLabels);
    }

    private static String permissionLabel(String permission) {
        String permissionLabel;
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                permissionLabel = "位置";
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                permissionLabel = "存储";
                break;
            default:
                permissionLabel = "";
                break;
        }
        return permissionLabel;
    }

    private void showPermissionDeniedDialog(String message) {
        // The confirm button opens this app's details page in system settings, using a package URI
        // built from getPackageName.
        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.Theme_DeviceDefault_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 打开应用的设置页面
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .create();
        showAlertDialog(dialog);
    }

    @Override
    public void onDetailClicked(FeatureEntity feature, int type) {
        // Features without a detail page do nothing; otherwise the page opens and the url action
        // is sent to analytics and recorded.
        if (feature.hasDetail()) {
            PoiWebActivity.startActivity(this, feature, "poi_web_type_detail");
            Analytics.sendPoiInfoActionEvent("url");
            CKUtil.recordActionEvent(feature, "url");
        }
    }

    public void onLikeClicked(FeatureEntity featureEntity, int type) {
        // A logged-out user gets a dialog whose button logs in with the LikePost purpose; no like
        // is sent in that case, and onAccountLoggedIn handles the result.
        if (!AccountManager.getInstance().isLoggedIn()) {
            View wrapper = View.inflate(MainActivity.this, R.layout.dialog_text_message, null);
            TextView textView = (TextView) wrapper.findViewById(R.id.textDialogMessage);
            textView.setText(R.string.poi_like_hint_no_login);
            AlertDialog dialog = new AlertDialog.Builder(activityContext, R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setView(wrapper)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.wechat_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 以点赞为目的进行登录
                            AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.LikePost, true);
                        }
                    }).create();
            showAlertDialog(dialog);

        } else {
            // The account id is read once and used both for the state check and for the request.
            String ckid = AccountManager.getInstance().getUserCKID();
            PoiLikeEntity oldLikeEntity;
            PoiLikeEntity newLikeEntity;
            boolean cur = false;
            // 本次是进行like,还是unlike操作
            boolean next;
            // Works out this account's current state. With no cached entity, it starts from count
            // 0 and not liked. With a cached entity for this account, its liked flag is used.
            oldLikeEntity = PoiLikeManager.getInstance().getPoiLikeEntity(featureEntity.properties.id);
            if (oldLikeEntity == null) {
                oldLikeEntity = new PoiLikeEntity(0, false, new ArrayList<PoiLikeEntity.PoiLikeUserEntity>(), featureEntity.properties.id);
                oldLikeEntity.ckid = AccountManager.getInstance().getUserCKID();
                cur = false;
            } else if (ckid.equals(oldLikeEntity.ckid)) {
                cur = oldLikeEntity.liked;
            } else {
                // A cached entity from another account is rebuilt for this account as not liked,
                // keeping its count, so this tap becomes a like.
                oldLikeEntity = new PoiLikeEntity(oldLikeEntity);
                oldLikeEntity.liked = false;
                oldLikeEntity.ckid = ckid;
                cur = false;
            }
            // The new state is built from the old one. Unlike lowers the count by one and removes
            // the user entry equal to one built from this id with null name and avatar. Like
            // raises it and puts this account first. Example: 4 liked becomes 3; 4 not liked
            // becomes 5.
            newLikeEntity = new PoiLikeEntity(oldLikeEntity);
            // 整体逻辑是：当前状态是liked，则执行unlike，反之执行like
            if (cur) {
                // 执行unlike操作
                newLikeEntity.count--;
                newLikeEntity.liked = false;
                newLikeEntity.users.remove(new PoiLikeEntity.PoiLikeUserEntity(AccountManager.getInstance().getUserCKID(), null, null));
                next = false;
            } else {
                // 执行like操作
                AccountInfo wechatUserInfo = AccountManager.getInstance().getAccountInfo();
                newLikeEntity.count++;
                newLikeEntity.liked = true;
                newLikeEntity.pid = featureEntity.properties.id;
                newLikeEntity.users.add(0, new PoiLikeEntity.PoiLikeUserEntity(AccountManager.getInstance().getUserCKID(), wechatUserInfo.nickname, wechatUserInfo.avatar));
                next = true;
            }
            // The new like state is kept before the request is sent, so the tap counts at once; the
            // callback only restores the old state on error.
            PoiLikeManager.getInstance().putPoiLikeEntity(newLikeEntity);
            // The same id is passed for both of the first two request arguments.
            String pid = featureEntity.properties.id;
            String areacode = featureEntity.getAreaCode();
            // Stamps this request. The callback receives the stamp through setValue, because an
            // anonymous class cannot take constructor arguments.
            lastLikeTime = System.currentTimeMillis();
            // The request goes out after the new state is stored; next is true for a like and
            // false for an unlike.
            PoiLikeApi.setLikePoi(pid, pid, areacode, ckid, next, new ResultCallback<BaseEntity>() {

                // Per-request copies of the values set by setValue, read later by onError and
                // onResponse.
                private long currentTime;
                private PoiLikeEntity compatEntity;
                private String ckid;
                private boolean next;
                private FeatureEntity featureEntity;

                // Stores the request's values and returns this, so the callback can be built and
                // filled in one expression.
                public ResultCallback<BaseEntity> setValue(long currentTime, PoiLikeEntity compatEntity, String ckid, boolean next, FeatureEntity featureEntity) {
                    this.currentTime = currentTime;
                    this.compatEntity = compatEntity;
                    this.ckid = ckid;
                    this.next = next;
                    this.featureEntity = featureEntity;
                    return this;
                }

                @Override
                public void onError(Request request, Exception e) {
                    // 请求失败时恢复原来的点赞状态
                    if (currentTime == lastLikeTime) {
                        // Restores the old state only if no newer tap has happened. Example: taps
                        // at 1000 ms and 1400 ms; an error for the first sees 1000 ≠ 1400 and
                        // leaves the second tap's state.
                        PoiLikeManager.getInstance().putPoiLikeEntity(compatEntity);
                    }
                }

                @Override
                public void onResponse(BaseEntity response) {
                    // Records like or unlike only for the newest request, and only when the old
                    // entity's account id still equals the id this request used.
                    if (currentTime == lastLikeTime && ckid.equals(compatEntity.ckid)) {
                        CKUtil.recordActionEvent(featureEntity, next ? "like" : "unlike");
                    }
                }

            }.setValue(lastLikeTime, oldLikeEntity, ckid, next, featureEntity));
        }
    }

    private void likePoi(final FeatureEntity selectedFeature) {
        if (!AccountManager.getInstance().isLoggedIn()) {
            // 跳出提示，需要登录才能点赞
            View wrapper = View.inflate(MainActivity.this, R.layout.dialog_text_message, null);
            TextView textView = (TextView) wrapper.findViewById(R.id.textDialogMessage);
            textView.setText(R.string.poi_like_hint_no_login);
            AlertDialog dialog = new AlertDialog.Builder(activityContext, R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setView(wrapper)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.wechat_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 以点赞为目的进行登录
                            AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.LikePost, true);
                        }
                    }).create();
            showAlertDialog(dialog);
        } else {
            String ckid = AccountManager.getInstance().getUserCKID();
            PoiLikeEntity oldLikeEntity;
            PoiLikeEntity newLikeEntity;
            boolean cur = false;
            // 本次是进行like,还是unlike操作
            boolean next;
            oldLikeEntity = PoiLikeManager.getInstance().getPoiLikeEntity(selectedFeature.properties.id);
            if (oldLikeEntity == null) {
                oldLikeEntity = new PoiLikeEntity(0, false, new ArrayList<PoiLikeEntity.PoiLikeUserEntity>(), selectedFeature.properties.id);
                oldLikeEntity.ckid = AccountManager.getInstance().getUserCKID();
                cur = false;
            } else if (ckid.equals(oldLikeEntity.ckid)) {
                cur = oldLikeEntity.liked;
            } else {
                oldLikeEntity = new PoiLikeEntity(oldLikeEntity);
                oldLikeEntity.liked = false;
                oldLikeEntity.ckid = ckid;
                cur = false;
            }
            newLikeEntity = new PoiLikeEntity(oldLikeEntity);
            // 整体逻辑是：当前状态是liked，则执行unlike，反之执行like
            if (cur) {
                // 执行unlike操作
                newLikeEntity.count--;
                newLikeEntity.liked = false;
                newLikeEntity.users.remove(new PoiLikeEntity.PoiLikeUserEntity(AccountManager.getInstance().getUserCKID(), null, null));
                next = false;
            } else {
                // 执行like操作
                AccountInfo wechatUserInfo = AccountManager.getInstance().getAccountInfo();
                newLikeEntity.count++;
                newLikeEntity.liked = true;
                newLikeEntity.pid = selectedFeature.properties.id;
                newLikeEntity.users.add(0, new PoiLikeEntity.PoiLikeUserEntity(AccountManager.getInstance().getUserCKID(), wechatUserInfo.nickname, wechatUserInfo.avatar));
                next = true;
            }
            PoiLikeManager.getInstance().putPoiLikeEntity(newLikeEntity);
            String pid = selectedFeature.properties.id;
            String areacode = selectedFeature.getAreaCode();
            lastLikeTime = System.currentTimeMillis();
            PoiLikeApi.setLikePoi(pid, pid, areacode, ckid, next, new ResultCallback<BaseEntity>() {

                private long currentTime;
                private PoiLikeEntity compatEntity;
                private String ckid;
                private boolean next;
                private FeatureEntity featureEntity;

                public ResultCallback<BaseEntity> setValue(long currentTime, PoiLikeEntity compatEntity, String ckid, boolean next, FeatureEntity featureEntity) {
                    this.currentTime = currentTime;
                    this.compatEntity = compatEntity;
                    this.ckid = ckid;
                    this.next = next;
                    this.featureEntity = featureEntity;
                    return this;
                }

                @Override
                public void onError(Request request, Exception e) {
                    // 请求失败时恢复原来的点赞状态
                    if (currentTime == lastLikeTime) {
                        PoiLikeManager.getInstance().putPoiLikeEntity(compatEntity);
                    }
                }

                @Override
                public void onResponse(BaseEntity response) {
                    if (currentTime == lastLikeTime && ckid.equals(compatEntity.ckid)) {
                        CKUtil.recordActionEvent(featureEntity, next ? "like" : "unlike");
                    }
                }

            }.setValue(lastLikeTime, oldLikeEntity, ckid, next, selectedFeature));
        }
    }

    @Override
    public void onRouteClicked(FeatureEntity feature, int type) {
        // The feature goes to the routes screen as its end point, then the route action is sent to
        // analytics and recorded.
        Intent intent = new Intent(this, RoutesActivity.class);
        intent.putExtra("endEntity", feature);
        startActivity(intent);
        Analytics.sendPoiInfoActionEvent("route");
        // Custom points, such as long-press locations, also send a custom-point event.
        if (feature.isCustomLocation()) {
            Analytics.sendUseCustomPoiEvent("route");
        }
        CKUtil.recordActionEvent(feature, "route");
    }

    @Override
    public void onNearClicked(FeatureEntity feature, int type) {
        // REORDER_TO_FRONT reuses an existing search screen instead of stacking a new one.
        Intent intent = new Intent(this, SearchboxActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // reset true with the feature attached, where openSearchbox passes false and no feature.
        intent.putExtra("reset", true);
        intent.putExtra("featureEntity", feature);
        startActivity(intent);
        Analytics.sendPoiInfoActionEvent("search_near");
        if (feature.isCustomLocation()) {
            Analytics.sendUseCustomPoiEvent("near");
        }
        CKUtil.recordActionEvent(feature, "search_near");
    }

    @Override
    public void onFavoriteClicked(final FeatureEntity feature, int type) {
        // A favorite feature asks before it is removed. A custom point asks for a name first. Any
        // other feature is added at once.
        if (FavoriteManager.getInstance().isFavorite(feature)) {
            confirmRemoveFavorite(feature);
        } else {
            if (feature.isCustomLocation()) {
                Analytics.onEvent("funnel_create_favorite_custom_poi", null);
                View wrapper = View.inflate(activityContext, R.layout.dialog_favorite_input, null);
                final EditText favoriteNameEditText = (EditText) wrapper.findViewById(R.id.edit_text);
                // The confirm button replaces the feature's title with the trimmed input before
                // adding it, so the saved favorite carries the user's name.
                final AlertDialog dialog = new AlertDialog.Builder(activityContext, R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setView(wrapper)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 用输入的名称收藏自定义点
                                feature.properties.title = favoriteNameEditText.getText().toString().trim();
                                // The keyboard is hidden on both buttons, because the dialog opens
                                // with it showing.
                                hideKeyboard(favoriteNameEditText);
                                FavoriteManager.getInstance().add(feature);
                                Toast.makeText(MainActivity.this, R.string.poi_favorite_hint_success, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 关闭键盘
                                hideKeyboard(favoriteNameEditText);
                            }
                        }).create();
                showAlertDialog(dialog);
                // The dialog's buttons exist only once it is shown, so they are fetched after
                // showAlertDialog. Confirm starts disabled because the name field starts empty.
                final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setEnabled(false);
                positiveButton.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.dialog_cancel_color));
                // The watcher toggles both enabled state and text color on every edit, so the
                // button's look always matches whether it can be pressed.
                favoriteNameEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // 名称为空时不能确认
                        String nameText = favoriteNameEditText.getText().toString().trim();
                        // Because of trim, input made only of spaces counts as empty and keeps
                        // confirm disabled.
                        if (TextUtils.isEmpty(nameText)) {
                            positiveButton.setEnabled(false);
                            positiveButton.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.dialog_cancel_color));
                        } else {
                            positiveButton.setEnabled(true);
                            positiveButton.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.dialog_positive_button_text_color_dialog));
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // The window exists once the dialog is shown. Setting the soft input mode and
                // focusing the field opens the keyboard together with the dialog.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    showKeyboard(favoriteNameEditText);
                }
                Analytics.sendUseCustomPoiEvent("favorite");
            } else {
                // Ordinary features are added without a dialog, with a toast, an analytics event
                // and a recorded favorite action.
                FavoriteManager.getInstance().add(feature);
                Toast.makeText(MainActivity.this, R.string.poi_favorite_hint_success, Toast.LENGTH_SHORT).show();
                Analytics.sendPoiInfoActionEvent("favorite");
                CKUtil.recordActionEvent(feature, "favorite");
            }
        }
    }

    private void showFavoriteInputDialog(final FeatureEntity featureEntity) {
        Analytics.onEvent("funnel_create_favorite_custom_poi", null);
        View wrapper = View.inflate(activityContext, R.layout.dialog_favorite_input, null);
        final EditText favoriteNameEditText = (EditText) wrapper.findViewById(R.id.edit_text);
        final AlertDialog dialog = new AlertDialog.Builder(activityContext, R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(wrapper)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 用输入的名称收藏自定义点
                        featureEntity.properties.title = favoriteNameEditText.getText().toString().trim();
                        hideKeyboard(favoriteNameEditText);
                        FavoriteManager.getInstance().add(featureEntity);
                        Toast.makeText(MainActivity.this, R.string.poi_favorite_hint_success, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 关闭键盘
                        hideKeyboard(favoriteNameEditText);
                    }
                }).create();
        showAlertDialog(dialog);
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        positiveButton.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.dialog_cancel_color));
        favoriteNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 名称为空时不能确认
                String nameText = favoriteNameEditText.getText().toString().trim();
                if (TextUtils.isEmpty(nameText)) {
                    positiveButton.setEnabled(false);
                    positiveButton.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.dialog_cancel_color));
                } else {
                    positiveButton.setEnabled(true);
                    positiveButton.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.dialog_positive_button_text_color_dialog));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            showKeyboard(favoriteNameEditText);
        }
    }

    /**
     * 点击播放后的入口，跳转到PoiWebActivity播放视频
     */
    public void onVideoClicked(FeatureEntity feature, int type) {
        // Features without a video do nothing.
        if (feature.hasVideo()) {
            PoiWebActivity.startActivity(this, feature, "poi_web_type_video");
            Analytics.sendPoiInfoActionEvent("video");
            CKUtil.recordActionEvent(feature, "video");
        }
    }

    public void onMediaClicked(FeatureEntity feature, int type) {
        // Video wins over audio: a feature with both opens the video page. A feature with neither
        // does nothing.
        if (feature.hasVideo()) {
            PoiWebActivity.startActivity(this, feature, "poi_web_type_video");
            Analytics.sendPoiInfoActionEvent("media");
            CKUtil.recordActionEvent(feature, "media");
        } else if (feature.hasAudio()) {
            Analytics.sendPoiInfoActionEvent("media");
            CKUtil.recordActionEvent(feature, "media");
            PoiWebActivity.startActivity(this, feature, "poi_web_type_audio");
        }
    }

    @Override
    public void onWeiboClicked(FeatureEntity feature, int type) {
        String weiboUrl = feature.getWeiboUrl();
        // An empty or null URL does nothing; otherwise the page opens in the general web screen.
        if (!TextUtils.isEmpty(weiboUrl)) {
            Analytics.sendPoiInfoActionEvent("weibo");
            CKWebActivity.startGeneralActivity(this, weiboUrl, false, null);
            CKUtil.recordActionEvent(feature, "weibo");
        }
    }

    @Override
    public void onImageClicked(FeatureEntity feature, int type) {
        String imgUrl = feature.getBaiduImageUrl();
        // Same rule as onWeiboClicked, but the web screen gets a fixed title from resources.
        if (!TextUtils.isEmpty(imgUrl)) {
            Analytics.sendPoiInfoActionEvent("baidu_image");
            CKWebActivity.startGeneralActivity(this, imgUrl, false, getString(R.string.poi_detail_imgs_search_title));
            CKUtil.recordActionEvent(feature, "baidu_image");
        }
    }

    public void onCorrectClicked(final FeatureEntity feature, int type) {
        // A confirmation dialog comes first; only its confirm button sends the report and records
        // the correct action.
        View wrapper = View.inflate(MainActivity.this, R.layout.dialog_text_message, null);
        TextView textView = (TextView) wrapper.findViewById(R.id.textDialogMessage);
        textView.setText("该点位置有误？");
        AlertDialog dialog = new AlertDialog.Builder(activityContext, R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(wrapper)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The report is sent before the action is recorded, and recording does not
                        // wait for the report's reply.
                        reportPoi(feature);
                        CKUtil.recordActionEvent(feature, "correct");
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
        showAlertDialog(dialog);
    }

    public void onProductClicked(FeatureEntity feature, int type) {
        // Features without a product do nothing.
        if (feature.hasProduct()) {
            PoiWebActivity.startActivity(this, feature, "poi_web_type_product");
            Analytics.sendPoiInfoActionEvent("product");
            CKUtil.recordActionEvent(feature, "product");
        }
    }

    public void onAudioClicked(FeatureEntity feature, int type) {
        // Features without audio do nothing.
        if (feature.hasAudio()) {
            Analytics.sendPoiInfoActionEvent("audio");
            PoiWebActivity.startActivity(this, feature, "poi_web_type_audio");
            CKUtil.recordActionEvent(feature, "audio");
        }
    }

    // Buttons of the current detail card that the old home's card did not have: the old home
    // does nothing for them.
    @Override
    public void onAssistantClicked(FeatureEntity feature, int type) {
    }

    @Override
    public void onDirectionsCardsClicked(FeatureEntity feature) {
    }

    @Override
    public void onAddressClicked(FeatureEntity feature) {
    }

    @Override
    public void onShoppingMallClicked() {
    }

    @Override
    public void onProductItemClicked(ProductEntity productEntity) {
    }

    private void reportPoi(FeatureEntity feature) {
        // Sends the feature id, area code and coordinates, with coordinates as decimal strings.
        String areacode = feature.getAreaCode();
        String lat = String.valueOf(feature.geometry.lat());
        String lon = String.valueOf(feature.geometry.lng());
        PoiReportApi.reportPoi(feature.properties.id, areacode, lat, lon, new ResultCallback<BaseEntity>() {
            @Override
            public void onError(Request request, Exception e) {
                // Both toasts use the application context, so they can still show after this
                // activity is gone.
                Toast.makeText(CKMapApplication.getContext(), R.string.toast_report_poi_wrongly_positioned_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(BaseEntity response) {
                Toast.makeText(CKMapApplication.getContext(), R.string.toast_report_poi_wrongly_positioned_success, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void confirmRemoveFavorite(final FeatureEntity feature) {
        // Removal happens only after confirmation; cancel leaves the favorite untouched.
        View wrapper = View.inflate(MainActivity.this, R.layout.dialog_text_message, null);
        TextView textView = (TextView) wrapper.findViewById(R.id.textDialogMessage);
        textView.setText("您确定要取消收藏?");
        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(wrapper)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FavoriteManager.getInstance().remove(feature);
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
        showAlertDialog(dialog);
    }

    private void showCityMap() {
        // Moves the map to the view of the current mode city through MapboxUtils; used on city
        // change, on a tap on the current city's marker and on first load with no saved camera.
        MapboxUtils.setMapToCityView(MainMapStatusManager.getMapModeCityEntity(), mapboxMap, true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        new StringBuilder("onDismiss: ").append(dialog);
        // Every dialog from showAlertDialog has this listener, so each dismissal, whether by
        // button, back key or code, removes it from the list.
        dialogs.remove(dialog);
    }

    private void dismissAllDialogs() {
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            new StringBuilder("dismissAllDialog dismiss: ").append(dialogs.get(i));
            dialogs.get(i).dismiss();
        }
        dialogs.clear();
    }

    public void showAlertDialog(AlertDialog dialog) {
        // Registers the dialog before showing it, so onInternalDestroy can dismiss it if the user
        // never closes it.
        new StringBuilder("showAlertDialog: ").append(dialog);
        dialogs.add(dialog);
        // Dialog keeps one dismiss listener, so any listener set on the dialog before this call is
        // replaced.
        dialog.setOnDismissListener(this);
        CKUtil.showAlertDialog(dialog);
    }

    @Override
    public void onDeviceShaken() {
        // With shake disabled in preferences the listener stays registered and nothing happens.
        if (AppPreferences.isMainShakeEnabled()) {
            // The listener removes itself before launching, so further shakes do not start more
            // screens; onResume adds it back.
            DeviceShakeManager.getInstance().removeDeviceShakeListener(this);
            ShakeHomeActivity.startActivity(this, true);
        }
    }

    /**
     * 首页上显示切换城市的气泡
     */
    final void showSwitchCityTips() {
        // Runs only when no city was ever chosen, no guide is up and no bubble exists, so repeated
        // calls never stack bubbles.
        if (!MainMapStatusManager.hasEverSelectedCity() && guideFragment == null && switchCityTips == null) {
            // Replaces the city-based search text and city label with fixed strings until a city
            // is chosen.
            homeSearchText.setText(R.string.activity_main_title);
            cityNameText.setText(R.string.activity_main_right_button);
            // Black at alpha 102 of 255, about 40%, used as the overlay color around the bubble.
            int colorWhiteAlpha30 = Color.argb(102, 0, 0, 0);
            int radius = CKUtil.dip2px(4);
            int radiusOffset = 0;
            int bottom = CKUtil.dip2px(35);
            int horizontalOffset = -CKUtil.dip2px(210);
            // The bubble is anchored to the city menu, 35 dp from the bottom with 4 dp corners;
            // show attaches it to this activity.
            switchCityTips = ShowTipsView.create(this, menuLayout, colorWhiteAlpha30, R.layout.bubble_main_switch_city, bottom, radius);
            switchCityTips.show(this);
            // Tapping the bubble opens city selection and removes the bubble, after which the
            // field is null again.
            switchCityTips.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    startActivity(new Intent(MainActivity.this, AreaActivity.class));
                    dismissSwitchCityTips();
                }
            });
        }
    }

    /**
     * 主界面的切换城市气泡的消失
     */
    private void dismissSwitchCityTips() {
        // Safe to call when no bubble is shown; it then does nothing.
        if (switchCityTips != null) {
            switchCityTips.dismiss(this);
            switchCityTips = null;
        }
    }

    private void setPoiModeVisibility(int visibility) {
        // VISIBLE means home mode and GONE means detail mode; the home buttons and route button
        // follow the value directly.
        homeButtonsContainer.setVisibility(visibility);
        routeButton.setVisibility(visibility);
        FrameLayout.LayoutParams zoomButtonsLayoutParams =
                (FrameLayout.LayoutParams) mapControlButtons.getLayoutParams();
        // In home mode the control block sits at the standard zoom margin from the bottom. The top
        // margin is reset to 0 in both modes.
        if (visibility == View.VISIBLE) {
            zoomButtonsLayoutParams.setMargins(
                    zoomButtonsLayoutParams.leftMargin,
                    0,
                    zoomButtonsLayoutParams.rightMargin,
                    (int) getResources().getDimension(R.dimen.zoom_button_margin));
        } else {
            // In detail mode the block sits above the panel: open height minus one map button
            // width. Example: open height 600 px and button width 120 px give a 480 px bottom
            // margin.
            zoomButtonsLayoutParams.setMargins(
                    zoomButtonsLayoutParams.leftMargin,
                    0,
                    zoomButtonsLayoutParams.rightMargin,
                    (int) (poiDetailView.getOpenHeight() - getResources().getDimension(R.dimen.map_button_width)));
        }
        mapControlButtons.setLayoutParams(zoomButtonsLayoutParams);
        // The zoom button's own margin is adjusted too, using the same visibility value.
        setZoomButtonMargin(visibility);
    }

    private void setZoomButtonMargin(int visibility) {
        // GONE selects the detail-mode margin and any other value the normal one. Only the bottom
        // margin takes a value; left, top and right become 0.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapZoomButton.getLayoutParams();
        if (visibility == View.GONE) {
            layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.zoom_button_margin_poi_show));
        } else {
            layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.zoom_button_margin_nor));
        }
    }

    @Override
    public void onMapReady(@NonNull final CKMapboxMap mapboxMap) {
        // The map is stored before anything else, so the null checks across the class pass from
        // now on.
        MainActivity.this.mapboxMap = mapboxMap;
        // Registers this map for the static getter; onInternalDestroy removes it.
        sMapInstances.add(mapboxMap);
        //调整logo的位置
        int logoTop = getResources().getDimensionPixelSize(R.dimen.title_height);
        // The logo is moved down by the title height. Example: a top margin of 10 px with a 120 px
        // title becomes 130 px. The ruler and the network hint get the same shift below.
        UiSettings uiSettings = mapboxMap.getUiSettings();
        uiSettings.setLogoMargins(uiSettings.getLogoMarginLeft(), uiSettings.getLogoMarginTop() + logoTop, uiSettings.getLogoMarginRight(), uiSettings.getLogoMarginBottom());
        uiSettings.setLogoEnabled(true);
        //调整ruler的位置
        mapFragment.setRulerMargins(mapFragment.getRulerMarginLeft(), mapFragment.getRulerMarginTop() + logoTop, mapFragment.getRulerMarginRight(), mapFragment.getRulerMarginBottom());
        // 设置无网络显示控件的位置
        mapFragment.setNetworkHintTopOffset(logoTop);
        mapFragment.setNetworkHintEnable(true);
        // Marker view clicks on the fragment come back to onMarkerViewAdapterItemClick.
        mapFragment.setRulerEnable(true);
        mapFragment.setOnMarkerViewAdapterItemClickListener(this);
        // Before flying to the user, a tip shows once if the located point is in China. The
        // preference flag is set right after showing, so the tip does not appear again.
        mapFragment.setOnAnimateToUserLocationListener(new CKSupportMapFragment.AnimateToUserLocationListener() {
            @Override
            public void onStartAnimateToUserLocation() {
                Location location = LocationMonitor.getInstance().getCurrentLocation();
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                if (LocationToCityManager.getInstance().isInChina(latLng)
                        && !AppPreferences.getGlobalSp().getBoolean("sp_key_tips_show_in_china", false)) {
                    View wrapper = View.inflate(MainActivity.this, R.layout.dialog_text_message, null);
                    TextView textView = (TextView) wrapper.findViewById(R.id.textDialogMessage);
                    textView.setText(R.string.current_location_city_code_in_china_tips);
                    AlertDialog dialog = new AlertDialog.Builder(activityContext, R.style.Theme_DeviceDefault_Dialog_Alert)
                            .setView(wrapper)
                            .setPositiveButton(R.string.current_location_city_code_in_china_negative_button, null)
                            .create();
                    showAlertDialog(dialog);
                    AppPreferences.getGlobalSp().edit().putBoolean("sp_key_tips_show_in_china", true).apply();
                }
            }
        });

        mapFragment.setOnMapLogoClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The logo opens the offline map screen only when offline mode is on and the home
                // search box is showing.
                if (OfflineManager.isOfflineModeEnabled() && isHomeVisible()) {
                    Intent intent = new Intent(MainActivity.this, OfflineMapActivity.class);
                    startActivity(intent);
                }
            }
        });

        // These three listeners are cleared again in onInternalDestroy.
        mapboxMap.setOnMapClickListener(this);
        mapboxMap.setOnMapLongClickListener(this);
        mapboxMap.setOnCameraChangeListener(this);
        // Location may be null here; each branch below handles a missing location.
        Location location = LocationMonitor.getInstance().getCurrentLocation();
        LatLng currentLocationLatLng = location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
        // With no city ever chosen, the world view shows at zoom 2, centered on the user or, with
        // no location, on a fixed coordinate.
        if (!MainMapStatusManager.hasEverSelectedCity()) {
            // 没有偏好城市的时候，直接显示全球地图
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(currentLocationLatLng == null ? new LatLng(30.107, 117.482) : currentLocationLatLng);
            builder.zoom(2);
            mapboxMap.setCameraPosition(builder.build());
        } else if (currentLocationLatLng == null || LocationToCityManager.getInstance().isInChina(currentLocationLatLng)) {
            // Unlocated users and users located in China get the camera saved in onStop, or the
            // city view if none was saved. Users located elsewhere fly to their position at zoom
            // 14.
            CameraPosition lastLauncherMainCameraCenter = AppPreferences.getLastLauncherMainCameraCenter();
            if (lastLauncherMainCameraCenter == null) {
                //显示该城市的地图
                showCityMap();
            }else {
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(lastLauncherMainCameraCenter));
            }
        } else {
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocationLatLng, 14));
        }
    }

    @Override
    public void onMapClick(@NonNull MapFeature2 feature) {
        // Taps on map features are ignored before the map is ready and are handled with no marker
        // and the MAP source.
        if (mapboxMap != null) {
            onFeatureClick(feature, null, PoiEventRecordManager.PoiSource.MAP);
        }
    }

    @Override
    public void onMapClick() {
        if (mapboxMap != null) {
            // A blank-map tap closes the detail on the home screen. In result mode it only
            // animates the focus marker, so the result panel stays.
            if (featureEntities == null || featureEntities.size() == 0) {
                hidePoiDetail();
            } else {
                // In result mode with no focus marker, the tap does nothing.
                if (focusMarker != null) {
                    focusMarker.animateMarker(mapboxMap);
                }
            }
        }
    }

    @Override
    public boolean onMapLongClick(@NonNull LatLng longPressCoord) {
        if (mapboxMap != null) {
            // Creates a custom-location entity at the pressed point. Coordinates are cast to
            // float, which keeps about seven significant digits.
            FeatureEntity customPoiFeature = FeatureEntity.CustomLocationPoiEntity((float) longPressCoord.getLatitude(), (float) longPressCoord.getLongitude(), null);
            // The entity is cached with PoiManager before the detail opens.
            PoiManager.getInstance().cacheFeatureEntity(customPoiFeature);
            // Checks whether the press lies in the lower third of the map, where the detail panel
            // would cover it.
            float mapHeight = mapboxMap.getHeight();
            PointF screenLocation = mapboxMap.getProjection().toScreenLocation(longPressCoord);
            float yInMap = screenLocation.y;
            // Example: map height 1500 px gives a threshold of 1000 px; a press at y 1200 pans the
            // camera to the press latitude while keeping the current longitude.
            if (yInMap > mapHeight / 3.0f * 2) {
                // 自动平移视图
                CameraPosition cameraPosition = mapboxMap.getCameraPosition();
                LatLng offset = new LatLng(longPressCoord.getLatitude(), cameraPosition.target.getLongitude());
                mapboxMap.animateCamera(
                        CameraUpdateFactory.newLatLng(offset));
            }
            CkPoiFeature ckFeatureProperties = MapFeature.createCKPoiFeatureProperties(customPoiFeature);
            if (ckFeatureProperties != null) {
                showPoiDetail(ckFeatureProperties, null, PoiEventRecordManager.PoiSource.CUSTOM);
            }
        }
        // Always returns true, consuming the long press even before the map is ready.
        return true;
    }

    @Override
    public void onMarkerViewAdapterItemClick(@NonNull MarkerView marker, @NonNull View view, @NonNull MapboxMap.MarkerViewAdapter adapterInstance) {
        new StringBuilder().append("onMarkerClick() called with: marker = [").append(marker).append("], view = [").append(view).append("], markerViewAdapter = [").append(adapterInstance).append("]");
        if (mapboxMap != null) {
            // A result marker's index in markerViews selects its entity from featureEntities,
            // relying on both lists sharing one order.
            if (markerViews != null && markerViews.contains(marker) && featureEntities != null) {
                int selectedIndex = markerViews.indexOf(marker);
                FeatureEntity featureEntity = featureEntities.get(selectedIndex);
                // Tapping the result already in the panel does nothing; another result goes
                // through onFeatureClick with the stored search source.
                if (!featureEntity.equals(poiDetailView.getFeatureEntity())) {
                    CkPoiFeature properties = MapFeature.createCKPoiFeatureProperties(featureEntity);
                    if (properties != null) {
                        onFeatureClick(properties, marker, poiSource);
                    }
                }
            } else {
                // Other markers are handled only when they are POI marker views whose data is a
                // TypedPoi; anything else is ignored.
                if (marker instanceof PoiMarkerView) {
                    new StringBuilder().append("onMarkerClick: markView.isSelected()=").append(marker.isSelected());
                    PoiNode data = ((PoiMarkerView) marker).getCKNodeData();
                    if (data.data instanceof TypedPoi) {
                        // An area marker shows that area's map, looked up by its poiId, then
                        // clears the selection.
                        if (data.data.getType().equals("area")) {
                            // 区级别的地图，跳转并显示该地图
                            MapboxUtils.showAreaMap(AreasManager.getAreaEntity(data.data.poiId), mapboxMap);
                            mapboxMap.deselectMarkers();
                        } else if (data.data.getType().equals("city")) {
                            // 点击不同的城市，弹出dialog提示进行切换
                            final String cityCode = data.data.poiId;
                            // Without search results the city switches at once with click_flag as
                            // the reason. With results, the choice depends on whether the tapped
                            // city is the current one.
                            if (featureEntities == null) {
                                MainMapStatusManager.getMapModeStatus().setCityCode(cityCode, "click_flag");
                            } else {
                                // Tapping the current city's marker only re-centers on the city
                                // view.
                                if (MainMapStatusManager.getMapModeCityCode().equals(cityCode)) {
                                    showCityMap();
                                } else {
                                    // Another city asks for confirmation first; if no city entity
                                    // is found for the code, nothing happens.
                                    CityEntity cityEntity = AreasManager.getCityEntity(data.data.poiId);
                                    if (cityEntity != null) {
                                        View wrapper = View.inflate(MainActivity.this, R.layout.dialog_text_message, null);
                                        TextView textView = (TextView) wrapper.findViewById(R.id.textDialogMessage);
                                        textView.setText(getString(R.string.poi_change_city, cityEntity.city));
                                        AlertDialog dialog = new AlertDialog.Builder(activityContext, R.style.Theme_DeviceDefault_Dialog_Alert)
                                                .setView(wrapper)
                                                .setNegativeButton(R.string.cancel, null)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Confirming switches the city and leaves result
                                                        // mode, so the old results do not stay on the new
                                                        // city's map.
                                                        MainMapStatusManager.getMapModeStatus().setCityCode(cityCode, "click_flag");
                                                        resetToHome();
                                                    }
                                                }).create();
                                        showAlertDialog(dialog);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPoiDetailDragStatusChange(PoiDetailView target) {
        // Every status other than OPEN counts as collapsed.
        PoiDetailView.DragStatus status = target.getCurrentDragStatus();
        boolean openOrClose = status == PoiDetailView.DragStatus.OPEN;
        // When collapsed, the overlays, network hint and ruler hide; with a map, the logo, compass
        // and PC2018 entrance hide as well.
        if (!openOrClose) {
            interactionLayout.setVisibility(View.GONE);
            mapFragment.setNetworkHintEnable(false);
            mapFragment.setRulerEnable(false);
            if (mapboxMap != null) {
                mapboxMap.getUiSettings().setLogoEnabled(false);
                //隐藏罗盘
                mapboxMap.getUiSettings().setCompassEnabled(false);
                mapFragment.refreshPC2018Entrance(false);
                FeatureEntity featureEntity = poiDetailView.getFeatureEntity();
                // At CLOSE with a feature shown, the camera re-centers on it, shifted by −(top
                // offset − map height) / 2. Example: top offset 1200 px and height 1920 px give
                // −(1200 − 1920) / 2 = 360.
                if (status == PoiDetailView.DragStatus.CLOSE && featureEntity != null) {
                    UiSettings uiSettings = mapboxMap.getUiSettings();
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(featureEntity.getLatLng()
                    ).build();
                    mapboxMap.animateCamera(MapboxUtils.newCameraPositionUpdateWithOffset(cameraPosition, 0, -(poiDetailView.getTopOffset() - uiSettings.getHeight()) / 2.0f));
                }
            }
        } else {
            // Overlays are restored only if they were hidden, so repeated OPEN events do nothing.
            // Logo, compass, pan and entrance also need a map and a feature in the panel.
            if (interactionLayout.getVisibility() != View.VISIBLE) {
                interactionLayout.setVisibility(View.VISIBLE);
                mapFragment.setNetworkHintEnable(true);
                mapFragment.setRulerEnable(true);
                // The restore pans the camera back onto the feature without any offset.
                if (mapboxMap != null && poiDetailView.getFeatureEntity() != null) {
                    mapboxMap.getUiSettings().setLogoEnabled(true);
                    //显示罗盘
                    mapboxMap.getUiSettings().setCompassEnabled(true);
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(poiDetailView.getFeatureEntity().getLatLng()));
                    mapFragment.refreshPC2018Entrance(true);
                }
            }
        }
    }

    @Override
    public void onPoiDetailOpenHeightChange(int openHeight) {
        // Open-height changes are ignored while the panel is hidden. Otherwise the controls'
        // bottom margin becomes open height minus one map button width; for example 700 px and 120
        // px give 580 px.
        if (poiDetailView.getVisibility() == View.VISIBLE) {
            // The top margin is kept here, unlike setPoiModeVisibility, which resets it to 0.
            int bottomMargin = (int) (openHeight - getResources().getDimension(R.dimen.map_button_width));
            FrameLayout.LayoutParams zoomButtonsLayoutParams =
                    (FrameLayout.LayoutParams) mapControlButtons.getLayoutParams();
            zoomButtonsLayoutParams.setMargins(
                    zoomButtonsLayoutParams.leftMargin,
                    zoomButtonsLayoutParams.topMargin,
                    zoomButtonsLayoutParams.rightMargin,
                    bottomMargin);
            mapControlButtons.setLayoutParams(zoomButtonsLayoutParams);
            setZoomButtonMargin(View.GONE);
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // The focus marker refreshes only after the zoom has drifted more than one level from its
        // last update. From 14 to 15.5 the difference is 1.5 and triggers a refresh; from 14 to
        // 14.8 it does not.
        if (mapboxMap != null && focusMarker != null && Math.abs(position.zoom - focusMarker.getLastUpdateZoom()) > 1.0f) {
            new StringBuilder().append("onCameraChange: ").append(position.zoom)
                    .append(" : ").append(focusMarker.getLastUpdateZoom());
            // Queries the feature now rendered at the focus marker's position, and refreshes the
            // marker only when that feature is the same one.
            MapFeature2 properties = MapboxUtils.queryFeatureByLatLng(mapboxMap, new LatLng(focusMarker.getProperties().getGeometry().latitude(), focusMarker.getProperties().getGeometry().longitude()));
            // 这里用MapFeature2.equals进行比较判断
            if (properties != null && properties.equals(focusMarker.getProperties())) {
                focusMarker.update(mapboxMap, properties, false);
            }
        }
    }

    private boolean isHomeVisible() {
        // The search box's visibility marks home mode; result mode hides it in favor of the POI
        // bar.
        return searchBox.getVisibility() == View.VISIBLE;
    }
}
