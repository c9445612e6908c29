/*
 * Sets up the app once per process and then tracks activity lifecycle so other code can ask for
 * the current activity and whether the app is in the background. attachBaseContext installs
 * MultiDex, and onCreate stores the static context and instance. Only in the main process,
 * initSdks starts the SDKs and the download manager, registers lifecycle callbacks that defer
 * manager setup until the first activity is created, and schedules a reachability check. Started
 * and stopped counts decide foreground or background and publish events through EventPublisher.
 * The memory callbacks trim Fresco caches and publish a memory warning.
 */
package com.garmetro.map.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDex;

import com.aspsine.multithreaddownload.Constants;
import com.aspsine.multithreaddownload.DownloadConfiguration;
import com.aspsine.multithreaddownload.DownloadManager;
import com.garmetro.map.cache.PoiManager;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.LateStartupManager;
import com.garmetro.map.manager.LaunchAdManager;
import com.garmetro.map.manager.NetworkStatusManager;
import com.garmetro.map.manager.OSMTypeManager;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.manager.RegionManager;
import com.garmetro.map.manager.StartupManager;
import com.garmetro.map.manager.UserIdentityManager;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.manager.YoutubeReachabilityChecker;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.mapbox.OfflineManager;
import com.garmetro.map.mapbox.offline.OfflineResourceValidator;
import com.garmetro.map.mapbox.style.MapStyleManager;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.JsonFeatureConfig;
import com.garmetro.map.utils.LocationMonitor;
import com.garmetro.map.utils.LogUtil;
import com.garmetro.map.utils.PoiTypesConfig;
import com.facebook.common.memory.MemoryTrimType;
import com.mapbox.mapboxsdk.Mapbox;
import com.scottyab.rootbeer.RootBeer;

public class CKMapApplication extends Application {
    private static final String TAG = CKMapApplication.class.getSimpleName();
    /**
     * Set in onCreate, so these are null until the application object has been created.
     */
    private static Context appContext;
    private static CKMapApplication instance;
    public static boolean isDebugBuild = false;
    public static boolean isRooted = false;

    static Activity activeActivity;
    static Activity currentActivity;
    /**
     * Cumulative counts since process start that are never reset, so the code compares them with
     * each other rather than testing single values.
     */
    static int resumedCount, pausedCount, startedCount, stoppedCount, createdCount, destroyedCount;
    /**
     * Starts true so the first activity start publishes the foreground event.
     */
    boolean inBackground = true;

    public static synchronized CKMapApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    public static Activity getActiveActivity() {
        return activeActivity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        instance = this;
        if (isMainProcess()) {
            initSdks();
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded by the time
        // initSdks runs.
        MultiDex.install(this);

    }

    private boolean isMainProcess() {
        // The main process is named after the package, and processes declared separately in the
        // manifest have other names, so they skip all SDK setup.
        String curProcessName = CKUtil.getCurProcessName(getContext());
        return getApplicationInfo().packageName.equals(curProcessName);
    }

    private void initSdks() {
        try {
            // If the check throws, isRooted keeps its default of false.
            isRooted = (new RootBeer(this)).isRootedWithoutBusyBoxCheck();
        } catch (Exception e) {
            // 無法檢測是否 root 時忽略
        }

        JsonFeatureConfig.Init();
        FrescoManager.Init();
        LogUtil.Init();
        LocationMonitor.Init();
        Mapbox.getInstance(this, "_");
        PoiEventRecordManager.Init(this);
        Analytics.Init();
        TCOManager.Init();

        DownloadConfiguration configuration = new DownloadConfiguration();
        // Downloads run on at most three threads.
        configuration.setMaxThreadNum(3);
        DownloadManager.getInstance().init(this, configuration);
        OfflineResourceValidator.clearInvalidResources();

        MapStyleManager.getInstance().Init();

        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // createdCount is zero only before the first activity creation, so the managers
                // are initialised once, after the SDKs above.
                if (createdCount == 0) initManagers();
                createdCount++;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                if (inBackground) {
                    inBackground = false;
                    EventPublisher.publishEvent("ApplicationEntersForeground", null);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                activeActivity = activity;
                resumedCount++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The guard keeps activeActivity if another activity was recorded in the meantime;
                // currentActivity stays set after a pause, while activeActivity is cleared.
                if (activity == activeActivity) activeActivity = null;
                pausedCount++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                stoppedCount++;
                // Example: A started (1), B started (2), A stopped (1), so 2 <= 1 is false and the
                // app stays in the foreground; when B stops, 2 <= 2 is true and the background
                // event fires.
                inBackground = startedCount <= stoppedCount;
                if (inBackground) {
                    EventPublisher.publishEvent("ApplicationEntersBackground", null);
                    FrescoManager.getInstance().trimFrescoMemory(MemoryTrimType.OnAppBackgrounded);
                }

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                destroyedCount++;
                // A configuration change such as rotation destroys and recreates the activity, so
                // it is excluded to avoid killing the process during recreation.
                if (createdCount - destroyedCount == 0 && !activity.isChangingConfigurations()) {
                    currentActivity = null;

                    //当app的activity被全部销毁时，杀掉进程
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });

        Handler mHandler = new Handler(Looper.getMainLooper());
        // Runs on the main thread 10 seconds after SDK setup, apart from activity startup.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startYoutubeReachabilityCheck();
            }
        }, 10000);
    }

    private static void initManagers() {
        RegionManager.Init();
        AppConfig.Init();
        StartupManager.Init();
        // Turns off debug mode in the multithread download library.
        Constants.CONFIG.DEBUG = false;
        OSMTypeManager.Init();
        LaunchAdManager.Init();
        PoiManager.Init();
        AreasManager.Init();
        PoiTypesConfig.Init();
        WeChatManager.Init();
        NetworkStatusManager.Init();
        OfflineManager.Init();
        ChatManager.Init();
        LateStartupManager.Init();

        // The TCO card check must run before the legacy account data is cleaned, because the
        // cleanup removes the data the check reads.
        if (AccountManager.getInstance().hasLegacyAccountInfo()) {
            // 檢查如果 tco card 有帳號綁定的話，需先重新登入
            AccountManager.getInstance().checkIfNeedLoginAgainForTcoCard();
            AccountManager.getInstance().cleanLegacyAccountInfo();
        }

        if (AccountManager.getInstance().isLoggedIn()) {
            // A logged-in user gets up to three refresh attempts; a logged-out user has the stored
            // TCO card cleared.
            AccountManager.getInstance().refreshUserInfoWithRetry(3);
        } else {
            TCOManager.clearCard();
        }

        UserIdentityManager.InIt();

    }

    private static void startYoutubeReachabilityCheck() {
        YoutubeReachabilityChecker.getInstance().startCheck();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // 排除非主程序
        if (!isMainProcess()) {
            return;
        }
        EventPublisher.publishEvent("ReceivedMemoryWarning", null);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // 排除非主程序
        if (!isMainProcess()) {
            return;
        }

        MemoryTrimType type = MemoryTrimType.OnSystemLowMemoryWhileAppInForeground;
        // For example, TRIM_MEMORY_RUNNING_LOW (10) while in the foreground keeps the foreground
        // type. TRIM_MEMORY_BACKGROUND (40) or higher, or any level while inBackground is true,
        // uses the background type.
        if (inBackground || level >= TRIM_MEMORY_BACKGROUND) {
            type = MemoryTrimType.OnSystemLowMemoryWhileAppInBackground;
        }

        FrescoManager.getInstance().trimFrescoMemory(type);

        EventPublisher.publishEvent("ReceivedMemoryWarning", null);
    }

}
