/*
 * Holds two identity strings, ckId and initTs, and configures the crash-report library so reports
 * carry them. InIt sets up reporting, attaches the device installation id, then pushes the current
 * values. Each update method stores its value, using "_" for null or empty, and sends it as
 * crash-report user data.
 */
package com.garmetro.map.manager;

import android.content.Context;
import android.text.TextUtils;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.tencent.bugly.crashreport.CrashReport;

public final class UserIdentityManager {
    private static UserIdentityManager sInstance = null;
    /**
     * Null until an update call sets it; InIt turns a null value into "_".
     */
    private String ckId;
    private String initTs;

    public static UserIdentityManager getInstance() {
        if (sInstance == null) {
            sInstance = new UserIdentityManager();
        }
        return sInstance;
    }

    /**
     * Calls getInstance first, so the singleton exists before its fields are read.
     */
    public static void InIt() {
        UserIdentityManager um = UserIdentityManager.getInstance();
        Context context = CKMapApplication.getContext();
        String pkgName = context.getPackageName();
        String processName = CKUtil.getCurProcessName(context);

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Reports upload only from the main process, whose name equals the package name, or when
        // the process name cannot be found.
        strategy.setUploadProcess(processName == null || processName.equals(pkgName));
        strategy.setAppVersion(CKUtil.getAppVersionNumber());
        strategy.setAppPackageName(pkgName);
        strategy.setAppChannel(Analytics.getChannel());
        //initial Crashreport
        CrashReport.setIsDevelopmentDevice(context, false);
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);

        CrashReport.setUserId(context, CKUtil.getDeviceInstallationId());
        // Runs after initCrashReport. On a fresh instance both fields are null, so "_" is sent for
        // each.
        um.updateInitTs(um.initTs);
        um.updateUserCkId(um.ckId);
    }

    private void initCrashReport() {
        Context context = CKMapApplication.getContext();
        String pkgName = context.getPackageName();
        String processName = CKUtil.getCurProcessName(context);

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setUploadProcess(processName == null || processName.equals(pkgName));
        strategy.setAppVersion(CKUtil.getAppVersionNumber());
        strategy.setAppPackageName(pkgName);
        strategy.setAppChannel(Analytics.getChannel());
        //initial Crashreport
        CrashReport.setIsDevelopmentDevice(context, false);
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);

        CrashReport.setUserId(context, CKUtil.getDeviceInstallationId());
        updateInitTs(initTs);
        updateUserCkId(ckId);
    }

    public final void updateInitTs(String initTs) {
        // For example, null or "" is stored as "_", while "abc" is stored unchanged; the stored
        // value is what goes into the report.
        this.initTs = TextUtils.isEmpty(initTs) ? "_" : initTs;
        CrashReport.putUserData(CKMapApplication.getContext(), "initTs", this.initTs);
    }

    public final void updateUserCkId(String ckId) {
        this.ckId = TextUtils.isEmpty(ckId) ? "_" : ckId;
        CrashReport.putUserData(CKMapApplication.getContext(), "ckid", this.ckId);
    }
}
