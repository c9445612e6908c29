package com.garmetro.map.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.garmetro.map.mapbox.CKMap;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.constants.AppConstants2;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.entity.directions.DirectionResultEntity;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.view.TextAwesome;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The app's general helpers: units and screen sizes, coordinates and distances, formatting,
 * toasts and dialogs, clipboard, sharing, app and device information.
 */
public final class CKUtil {
    private static final String TAG = "CKUtil";

    /** "lat,lng" as typed by a user: signed decimals, an ASCII or full-width comma, optional blanks. */
    private static final Pattern LAT_LNG_PATTERN =
            Pattern.compile("^\\s*-?\\d{1,3}(\\.\\d+)?\\s*[,，]\\s*-?\\d{1,3}(\\.\\d+)?\\s*$");

    private static final String[] CHINESE_DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    private CKUtil() {
    }

    private static Context appContext() {
        return CKMapApplication.getContext();
    }

    // ---------------------------------------------------------------- logging, ids, versions

    public static void logExceptionStacktrace(String tag, Throwable e) {
        Log.e(tag, Log.getStackTraceString(e));
    }

    public static String getDeviceInstallationId() {
        return Installation.id(appContext());
    }

    private static PackageInfo getPackageInfo() {
        Context context = appContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logExceptionStacktrace(TAG, e);
            return null;
        }
    }

    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionNumber() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    /**
     * True when the server's latest version (AppConfig) is newer than the installed one. Versions
     * are compared part by part as numbers: "5.10.0" is newer than "5.9.3".
     */
    public static boolean canUpgradeAppVersion() {
        return compareVersion(AppConfig.latestAppVersion(), getAppVersionNumber()) > 0;
    }

    static int compareVersion(String a, String b) {
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parseIntOrZero(pa[i]) : 0;
            int vb = i < pb.length ? parseIntOrZero(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getCurProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

    public static int getCPUCoreNum() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(appContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The directory the app's own downloads (the update APK) go to; created when missing. */
    public static String getDownloadDir() {
        Context context = appContext();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static boolean deleteFileRecursively(File file) {
        return FileUtil.deleteFileRecursively(file);
    }

    // ---------------------------------------------------------------- strings and numbers

    public static String getNonNullString(String s) {
        return s == null ? "" : s;
    }

    public static boolean isStringNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean numberEquals(double a, double b) {
        return Math.abs(a - b) < 1e-7;
    }

    public static String joinListToString(String separator, List<?> list) {
        return list == null ? "" : TextUtils.join(separator, list);
    }

    /** 1 → "一", 10 → "十", 12 → "十二", 20 → "二十", 21 → "二十一"; 100 and above in digits. */
    public static String formatIntToChinese(int number) {
        if (number < 0 || number >= 100) {
            return String.valueOf(number);
        }
        if (number < 10) {
            return CHINESE_DIGITS[number];
        }
        int tens = number / 10;
        int units = number % 10;
        return (tens == 1 ? "" : CHINESE_DIGITS[tens]) + "十" + (units == 0 ? "" : CHINESE_DIGITS[units]);
    }

    /** Resource id of the field called name in an R class (R.string.class, R.id.class...); 0 when absent. */
    public static int getValueOfClass(String name, Class<?> clazz) {
        try {
            Field field = clazz.getField(name);
            return field.getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- coordinates and distances

    /** A coordinate as sent to the server: six decimals, a dot whatever the locale. */
    public static String coordToString(double coord) {
        return String.format(Locale.US, "%.6f", coord);
    }

    public static String zoomToString(double zoom) {
        return String.format(Locale.US, "%.2f", zoom);
    }

    /** "lat,lng" with six decimals each, the form formatStringToLatLng reads back. */
    public static String latLngToFormatString(double lat, double lng) {
        return coordToString(lat) + "," + coordToString(lng);
    }

    /** The coordinates as shown to a user, e.g. "31.230450, 121.473700". */
    public static String latLngToDisplayFormatString(double lat, double lng) {
        return coordToString(lat) + ", " + coordToString(lng);
    }

    /** With hemispheres, e.g. "北纬31.23045° 东经121.47370°" or "南纬33.86882° 西经151.20930°". */
    public static String getFormattedLatLng(double lat, double lng) {
        return String.format(Locale.US, "%s%.5f° %s%.5f°",
                lat >= 0 ? "北纬" : "南纬", Math.abs(lat), lng >= 0 ? "东经" : "西经", Math.abs(lng));
    }

    public static boolean isValidLatLngString(String s) {
        return s != null && LAT_LNG_PATTERN.matcher(s).matches() && formatStringToLatLng(s) != null;
    }

    /**
     * Reads "lat,lng" (ASCII or full-width comma, blanks allowed around the numbers). Null when the
     * text is not two numbers or they are outside [-90, 90] and [-180, 180].
     */
    public static LatLng formatStringToLatLng(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.trim().split("[,，]");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return null;
            }
            return new LatLng(lat, lng);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An EXIF GPS value "deg/1,min/1,sec/100" in decimal degrees, e.g. "31/1,13/1,4500/100" → 31.229166. */
    public static double formatExifLatOrLng(String exif) {
        String[] parts = exif.split(",");
        double result = 0;
        double divisor = 1;
        for (String part : parts) {
            String[] fraction = part.trim().split("/");
            double value = Double.parseDouble(fraction[0].trim());
            if (fraction.length > 1) {
                double denominator = Double.parseDouble(fraction[1].trim());
                value = denominator == 0 ? 0 : value / denominator;
            }
            result += value / divisor;
            divisor *= 60;
        }
        return result;
    }

    /** Great-circle distance in whole metres (WGS-84 ellipsoid). */
    public static int getDistanceInMeter(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return Math.round(results[0]);
    }

    public static int getDistanceInMeter(LatLng from, LatLng to) {
        return getDistanceInMeter(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    /** 850 → "850m", 1000 → "1.0km", 12345 → "12.3km". */
    public static String getFormattedDistance(double meter) {
        if (meter < 1000) {
            return (int) meter + "m";
        }
        return String.format(Locale.US, "%.1fkm", meter / 1000);
    }

    /** 850 → "850米", 1000 → "1.0公里", 12345 → "12.3公里". */
    public static String getFormattedChineseDistance(int meter) {
        if (meter < 1000) {
            return meter + "米";
        }
        return String.format(Locale.US, "%.1f公里", meter / 1000.0);
    }

    public static boolean rectsIntersect(Rect a, Rect b) {
        return Rect.intersects(a, b);
    }

    public static String getAreaFlagUrl(String areaCode) {
        return AppConstants.baseUrl + "static/flags/" + areaCode + ".png";
    }

    /** The bundled flag of an area (drawable flag_<code>), or the plain flag when none is bundled. */
    public static int getAreaFlagDrawableId(String areaCode) {
        int id = areaCode == null ? 0 : getValueOfClass("flag_" + areaCode.toLowerCase(Locale.US), R.drawable.class);
        return id != 0 ? id : R.drawable.flag_default;
    }

    // ---------------------------------------------------------------- time

    public static String getFormattedTime(int timeSec) {
        return TimeUtil.getFormattedTime(timeSec);
    }

    /** A duration in seconds as "m:ss", or "h:mm:ss" from an hour on: 65 → "1:05", 3725 → "1:02:05". */
    public static String formatSecondToString(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * A past moment (ms) relative to now: under a minute "刚刚", under an hour "N分钟前", under a day
     * "N小时前", yesterday "昨天 HH:mm", this year "MM-dd", before that "yyyy-MM-dd".
     */
    public static String formatMillisToString(long millis) {
        long now = System.currentTimeMillis();
        long diff = now - millis;
        if (diff < 60 * 1000L) {
            return "刚刚";
        }
        if (diff < 3600 * 1000L) {
            return (diff / 60000) + "分钟前";
        }
        if (diff < 24 * 3600 * 1000L) {
            return (diff / 3600000) + "小时前";
        }
        Calendar today = Calendar.getInstance();
        clearCalendar(today, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
        if (millis >= today.getTimeInMillis() - 24 * 3600 * 1000L) {
            return "昨天 " + formatTimestampToDateString(millis, "HH:mm");
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return formatTimestampToDateString(millis, "MM-dd");
        }
        return formatTimestampToDateString(millis, "yyyy-MM-dd");
    }

    public static String formatTimestampToDateString(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    public static void clearCalendar(Calendar calendar, int... fields) {
        for (int field : fields) {
            calendar.set(field, 0);
        }
    }

    // ---------------------------------------------------------------- screen and views

    /** The whole map view in screen pixels, for querying everything rendered on the map. */
    public static RectF getRectForAllMap(CKMap map) {
        return new RectF(0, 0, map.getMapboxMap().getWidth(), map.getHeight());
    }

    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(float px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /** A size in px as the sp value that setTextSize(float) turns back into that many px. */
    public static float getRevertedFontSize(int px) {
        return px / Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The full display height, system bars included. */
    public static int getDisplayScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return getScreenHeight(context);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    private static int getSystemDimen(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    /** A 48 dp title bar drawn under a translucent status bar: the bar's height plus the status bar. */
    public static int getTranslucentBarTitleHeight(Context context) {
        return getStatusBarHeight(context) + dip2px(48);
    }

    /** Colours the status bar; lightBar asks for dark icons on a light colour. */
    public static void setStatusBarColor(Window window, int color, boolean lightBar) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (lightBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /** The width the text of the view takes in one line at its current paint. */
    public static int getTextWidth(TextView textView) {
        return (int) Math.ceil(textView.getPaint().measureText(textView.getText().toString()));
    }

    /** The width the whole view wants for its text unconstrained, paddings included. */
    public static int getTextViewWidth(TextView textView) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(spec, spec);
        return textView.getMeasuredWidth();
    }

    public static void setBreakStrategy(TextView textView, int breakStrategy) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setBreakStrategy(breakStrategy);
        }
    }

    public static SpannableString getSpecialString(String text, int start, int end, int color, float textSizeDp) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan((int) textSizeDp, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static SpannableString getColorSpan(String text, int start, int end, int color) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static void showProgressBar(View progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public static void hideProgressBar(View progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public static void setImageUri(SimpleDraweeView view, String url, int width, int height) {
        FrescoManager.setImageUri(view, url, width, height, null);
    }

    // ---------------------------------------------------------------- bitmaps

    public static Bitmap getViewBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The second bitmap drawn over the first, both from the top left, on the first one's size. */
    public static Bitmap combineBitmap(Bitmap background, Bitmap foreground) {
        Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, 0, 0, null);
        if (foreground != null) {
            canvas.drawBitmap(foreground, 0, 0, null);
        }
        return result;
    }

    /**
     * A box blur of the given radius (horizontal then vertical pass); with canReuseInBitmap the
     * source bitmap is blurred in place when it is mutable.
     */
    public static Bitmap doBlur(Bitmap source, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap && source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxBlur(pix, tmp, w, h, radius, true);
        boxBlur(tmp, pix, w, h, radius, false);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                long a = 0, red = 0, g = 0, b = 0;
                int n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int p = in[horizontal ? line * w + k : k * w + line];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                out[horizontal ? line * w + i : i * w + line] =
                        (int) (a / n) << 24 | (int) (red / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
    }

    /** An icon-font glyph drawn as a bitmap of width × height with the given padding around it. */
    public static Bitmap fontAwesomeTextAsBitmap(String glyph, int textSizePx, int color, int padding, int height) {
        TextAwesome textView = new TextAwesome(appContext());
        textView.setText(glyph);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER);
        textView.setIncludeFontPadding(false);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(spec, spec);
        int width = Math.max(1, textView.getMeasuredWidth()) + padding;
        int bitmapHeight = Math.max(Math.max(1, height), textView.getMeasuredHeight());
        textView.layout(0, 0, width, bitmapHeight);
        Bitmap bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
        textView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The icon-font glyph of the string resource as a drawable of width × height. */
    public static Drawable getDrawableByText(int stringRes, int width, int height, int textSizePx, int color) {
        Context context = appContext();
        TextAwesome textView = new TextAwesome(context);
        textView.setText(stringRes);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER);
        textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        textView.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        textView.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    // ---------------------------------------------------------------- toasts and dialogs

    public static void showCenterShortToast(Context context, String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        Toast toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showNoCurrentLocation() {
        showCenterShortToast(appContext(), "暂时无法获取当前位置，请检查定位权限和设置");
    }

    public static void showNoCurrentLocation(Activity activity) {
        showCenterShortToast(activity, "暂时无法获取当前位置，请检查定位权限和设置");
    }

    /** Shows the dialog unless its activity is finishing. */
    public static void showAlertDialog(AlertDialog dialog) {
        Context context = dialog.getContext();
        Activity activity = findActivity(context);
        if (activity != null && activity.isFinishing()) {
            return;
        }
        dialog.show();
    }

    public static void showAlertDialog(AlertDialog dialog, boolean cancelable) {
        dialog.setCancelable(cancelable);
        showAlertDialog(dialog);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static String text(Context context, int res) {
        return res == 0 ? "" : context.getString(res);
    }

    /** A message with one button. */
    public static AlertDialog createCommonDialog(int messageRes, int positiveRes, Context context,
                                                 DialogInterface.OnClickListener positiveListener) {
        return createCommonDialog("", text(context, messageRes), "", text(context, positiveRes), "", false, true, true,
                context, null, positiveListener);
    }

    public static AlertDialog createCommonDialog(int messageRes, int negativeRes, int positiveRes, boolean cancelable,
                                                 Context context, DialogInterface.OnClickListener positiveListener) {
        return createCommonDialog("", text(context, messageRes), text(context, negativeRes), text(context, positiveRes), "",
                true, true, cancelable, context, null, positiveListener);
    }

    public static AlertDialog createCommonDialog(int messageRes, int negativeRes, int positiveRes,
                                                 boolean showNegative, boolean showPositive, Context context,
                                                 DialogInterface.OnClickListener negativeListener,
                                                 DialogInterface.OnClickListener positiveListener) {
        return createCommonDialog("", text(context, messageRes), text(context, negativeRes), text(context, positiveRes), "",
                showNegative, showPositive, true, context, negativeListener, positiveListener);
    }

    public static AlertDialog createCommonDialog(String title, String message, String negative, String positive,
                                                 boolean showNegative, boolean showPositive, Context context,
                                                 DialogInterface.OnClickListener negativeListener,
                                                 DialogInterface.OnClickListener positiveListener) {
        return createCommonDialog(title, message, negative, positive, "", showNegative, showPositive, true,
                context, negativeListener, positiveListener);
    }

    /** As above with an icon (drawable resource, 0 for none) shown by the title. */
    public static AlertDialog createCommonDialog(String title, String message, String negative, String positive, int iconRes,
                                                 boolean showNegative, boolean showPositive, boolean cancelable,
                                                 Context context, DialogInterface.OnClickListener negativeListener,
                                                 DialogInterface.OnClickListener positiveListener) {
        AlertDialog dialog = createCommonDialog(title, message, negative, positive, "", showNegative, showPositive,
                cancelable, context, negativeListener, positiveListener);
        if (iconRes != 0) {
            dialog.setIcon(iconRes);
        }
        return dialog;
    }

    /**
     * A button shows when its flag is set and it has a text. A button without listener just
     * closes the dialog.
     */
    private static AlertDialog createCommonDialog(String title, String message, String negative, String positive, String unused,
                                                  boolean showNegative, boolean showPositive, boolean cancelable,
                                                  Context context, DialogInterface.OnClickListener negativeListener,
                                                  DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        if (showNegative && !TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, negativeListener);
        }
        if (showPositive && !TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, positiveListener);
        }
        builder.setCancelable(cancelable);
        return builder.create();
    }

    /** Tells a user who just signed in what the sign-in is for; one button closes it. */
    public static AlertDialog createLoginSuccessChatTipsDialog(Activity activity, int messageRes, boolean cancelable) {
        return createCommonDialog("登录成功", activity.getString(messageRes), "", "我知道了", "", false, true, cancelable,
                activity, null, null);
    }

    public static AlertDialog createLogoutTipsDialog(Activity activity, DialogInterface.OnClickListener logoutListener) {
        return createCommonDialog("", "确定要退出登录吗？", "取消", "退出登录", "", true, true, true,
                activity, null, logoutListener);
    }

    /**
     * Explains once that a transit route's line is drawn approximately: shown when the result
     * says so and the user has not turned the tip off ("不再提示").
     */
    public static void showRouteVaguePolyLineTips(DirectionResultEntity result, Context context) {
        if (result == null || !result.isVaguePolyline() || !AppPreferences.isVaguePolylineTipsEnabled()) {
            return;
        }
        showAlertDialog(createCommonDialog("", "当前路线的线路走向为示意，仅供参考", "不再提示", "我知道了", "", true, true, true,
                context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPreferences.disableVaguePolylineTips();
                    }
                }, null));
    }

    // ---------------------------------------------------------------- system services

    public static void copyText(String text) {
        copyText(text, "已复制到剪贴板");
    }

    /** Copies text to the clipboard and shows toastText when it is not empty. */
    public static void copyText(String text, String toastText) {
        Context context = appContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
        showCenterShortToast(context, toastText);
    }

    public static void vibrate() {
        Vibrator vibrator = (Vibrator) appContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(200);
        }
    }

    public static void openSystemBrowser(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logExceptionStacktrace(TAG, e);
        }
    }

    /** Records a user action on a POI (like, route, favorite...) for the POI event report. */
    public static void recordActionEvent(FeatureEntity feature, String action) {
        if (feature == null || feature.properties == null) {
            return;
        }
        PoiEventRecordManager.recordActionEvent(feature.properties.id, feature.properties.areacode, action);
    }

    // ---------------------------------------------------------------- sharing

    private static Bitmap thumbOf(Bitmap bitmap) {
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, 150, 150, true);
    }

    /** Shares a web page to a WeChat chat (toFriend) or the moments; false when WeChat can't take it. */
    public static boolean shareWeChatWebPage(String title, String description, String url, Bitmap thumb, boolean toFriend) {
        IWXAPI api = WeChatManager.getWxAPI();
        if (!api.isWXAppInstalled()) {
            return false;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = description;
        Bitmap scaled = thumbOf(thumb);
        if (scaled != null) {
            message.setThumbImage(scaled);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = toFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        return api.sendReq(req);
    }

    public static boolean shareWeChatImage(Bitmap image, boolean toFriend) {
        IWXAPI api = WeChatManager.getWxAPI();
        if (image == null || !api.isWXAppInstalled()) {
            return false;
        }
        WXImageObject imageObject = new WXImageObject(image);
        WXMediaMessage message = new WXMediaMessage(imageObject);
        Bitmap scaled = thumbOf(image);
        if (scaled != null) {
            message.setThumbImage(scaled);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = message;
        req.scene = toFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        return api.sendReq(req);
    }

    /** Shares to Weibo: the title, description and link as text, the bitmap as image. */
    public static boolean shareWeiboWebPage(String title, String description, String url, Bitmap image, Activity activity) {
        IWeiboShareAPI api = WeiboShareSDK.createWeiboAPI(activity.getApplicationContext(), AppConstants2.SINA_APP_KEY);
        if (!api.isWeiboAppInstalled()) {
            return false;
        }
        api.registerApp();
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = "【" + title + "】" + description + " " + url;
        weiboMessage.textObject = textObject;
        if (image != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(image);
            weiboMessage.imageObject = imageObject;
        }
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        api.sendRequest(activity, request);
        return true;
    }
}
