/*
 * Static helpers for device details: a login counter that lives only as long as the process, the
 * OS release, a model-and-manufacturer string, and a network hardware address read from sysfs.
 */
package com.garmetro.map.manager;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public final class DeviceInfo {
    private static final String TAG = "DeviceManager";
    /**
     * Kept only in memory, so it starts at 0 in every process.
     */
    private static int loginTimes = 0; // 标识是第几次登录

    public static void setLoginTimes(int loginTimes) {
        DeviceInfo.loginTimes = loginTimes;
    }

    public static int getLoginTimes() {
        return loginTimes;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        // Model first, then manufacturer, joined by a hyphen.
        return Build.MODEL + "-" + Build.MANUFACTURER;
    }

    /**
     * Reads the first line of the wlan0 address file and falls back to eth0 when wlan0 does not
     * exist. If eth0 is also missing, its FileNotFoundException is an IOException and lands in the
     * outer catch, so the result is null. An empty file also gives null, because readLine returns
     * null at end of stream.
     */
    public static String getMacAddress() {
        String result = null;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;

        try {
            try {
                fileReader = new FileReader("/sys/class/net/wlan0/address");
            } catch (FileNotFoundException e) {
                // fall back to eth0
                fileReader = new FileReader("/sys/class/net/eth0/address");
            }

            bufferedReader = new BufferedReader(fileReader, 1024);
            result = bufferedReader.readLine();
        } catch (IOException ex) {
            // address file unreadable, result stays as read so far
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }

        return result;
    }
}
