/*
 * Scans the offline map cache database on a background thread and deletes style, source and sprite
 * resources whose contents cannot be read. clearInvalidResources walks the selected rows, inflates
 * compressed blobs through inflate, and judges each one with isValidResource. Rows with no data,
 * failed inflation or content that does not parse are collected with their kind names from
 * getKindName. The collected ids are deleted in one statement and then reported through ReportApi.
 * An exception is reported by its class name, and the database is closed if it is still open.
 */
package com.garmetro.map.mapbox.offline;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.utils.CKUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

/**
 * 离线地图源资源验证类
 */

public final class OfflineResourceValidator {

    private static final String TAG = "CacheDBHelper";

    /**
     * 运行移除无效资源的方法，此方法会读取 sqlite db 文件，遍历里面的资源然后判断哪些是不可用的，比如 BitmapFactory.decodeByteArray 后返回为 null 的
     * 被判读为无效的资源会被移除
     */
    public static void clearInvalidResources() {
        // The work runs on a new thread, so the caller returns at once, and nothing signals when
        // the scan ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = null;
                try {
                    // With no database file there is nothing to check, so the thread simply ends.
                    File dbFile = new File(CKMapApplication.getContext().getFilesDir().getAbsolutePath() + File.separator + "mbgl-offline.db");
                    if (!dbFile.exists()) {
                        new StringBuilder("Cache DB file not exists: ").append(dbFile.getAbsolutePath());
                        return;
                    }
                    // The database is opened read-write because invalid rows are deleted from it.
                    database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                    // Only kinds 5, 6, 1 and 2 are checked; tiles, glyphs and any other kinds are
                    // left alone. Columns 0 to 3 are read below in this select order.
                    Cursor cur = database.rawQuery("SELECT id, kind, compressed, data FROM resources WHERE kind IN (5, 6, 1, 2);", null);
                    List<String> resIds = new ArrayList<>();
                    List<String> types = new ArrayList<>();
                    if (cur.moveToFirst()) {
                        do {
                            int id = cur.getInt(0);
                            int kind = cur.getInt(1);
                            int compressed = cur.getInt(2);
                            byte[] data = cur.getBlob(3);

                            // A row without a blob counts as invalid at once and skips inflation
                            // and parsing.
                            if (data == null) {
                                resIds.add(Integer.toString(id));
                                String typeName = getKindName(kind);
                                new StringBuilder("Invalid Resource id: ").append(id).append(" kind: ").append(typeName);
                                types.add(typeName);
                                continue;
                            }
                            // Only rows whose compressed flag is 1 are inflated. If inflation
                            // fails, data becomes null, isValidResource throws inside its own try
                            // and returns false, and the row is deleted.
                            if (compressed == 1) {
                                data = inflate(data);
                            }
                            if (isValidResource(kind, data)) {
                                new StringBuilder("Valid resource id: ").append(id).append(" kind: ").append(getKindName(kind));
                                continue;
                            }
                            // resIds and types are appended together, so their entries stay
                            // aligned by index.
                            resIds.add(Integer.toString(id));
                            String typeName = getKindName(kind);
                            types.add(typeName);
                            new StringBuilder("Invalid Resource id: ").append(id).append(" kind: ").append(typeName);
                        } while (cur.moveToNext());
                    }
                    cur.close();
                    new StringBuilder("Invalid resource count: ").append(resIds.size());

                    // The delete and the report happen only when at least one invalid row was
                    // found.
                    if (resIds.size() > 0) {
                        // The ids come from getInt, so the IN list holds only numbers, for example
                        // "3, 7". The kind names are joined without spaces, as in
                        // "STYLE,SPRITE_IMAGE".
                        String actionIds = CKUtil.joinListToString(", ", resIds);
                        String actionTypes = CKUtil.joinListToString(",", types);
                        database.execSQL("DELETE FROM resources WHERE id IN (" + actionIds + ");");

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("ids", actionIds);
                        params.put("types", actionTypes);
                        // The report is sent after the delete, and only if the delete did not
                        // throw.
                        ReportApi.reportMessage("invalid map resource", "Try to remove invalid map resources", params);
                    }
                    database.close();
                } catch (Exception e) {
                    // On failure only the exception class name is reported, and no ids are sent.
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("exp_type", e.getClass().getName());
                    ReportApi.reportMessage("exception", "Exception while trying to remove invalid map resources.", param);

                    if (database != null) {
                        try {
                            if (database.isOpen()) {
                                database.close();
                            }
                        } catch (Exception ignore) {

                        }
                    }
                }
            }
        }).start();
    }

    private static String getDbPath() {
        return CKMapApplication.getContext().getFilesDir().getAbsolutePath() + File.separator + "mbgl-offline.db";
    }

    /**
     * 检验某一条离线资源是否有效
     *
     * @param kind 资源的种类
     * @param data 资源数据内容
     * @return 资源是否有效
     */
    static boolean isValidResource(int kind, byte[] data) {
        // A sprite image must decode to a bitmap, and sprite JSON may be any JSON value. A style
        // must be an object with "sources", and a source must have "tiles". Null data or malformed
        // JSON throws and is caught below as invalid.
        try {
            // 5: sprite image, 6: sprite json, 1: style, 2: source
            if (kind == 5) {
                return BitmapFactory.decodeByteArray(data, 0, data.length) != null;
            } else if (kind == 6) {
                return JSON.parse(new String(data, "UTF-8")) != null;
            } else if (kind == 1) {
                String json = new String(data, "UTF-8");
                JSONObject style = JSONObject.parseObject(json);
                return style != null && style.containsKey("sources");
            } else if (kind == 2) {
                String json = new String(data, "UTF-8");
                JSONObject source = JSONObject.parseObject(json);
                return source != null && source.containsKey("tiles");
            }
            // Kinds outside the four checked always pass, though clearInvalidResources never
            // selects them.
            return true;
        } catch (Exception exp) {
            new StringBuilder("Exception while checking if cached resource is valid. Exp: ").append(exp.getMessage());
            return false;
        }
    }

    /**
     * 采用 deflate 算法解压
     *
     * @param data 需要解压的 byte 数组
     * @return 解压结果
     */
    static byte[] inflate(byte[] data) {
        // Expects zlib-wrapped deflate data, the default format of InflaterInputStream. Any
        // failure yields null, not an exception.
        try {
            InputStream in = new ByteArrayInputStream(data);
            InflaterInputStream inflater = new InflaterInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The buffer is half the input size, for example 5 bytes for 10 bytes of input. It is
            // never smaller than 1, because reading into an empty array returns 0 and the loop
            // would never end.
            byte[] buffer = new byte[Math.max(data.length / 2, 1)];
            int count;

            while ((count = inflater.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
            byte[] ret = out.toByteArray();
            in.close();
            inflater.close();
            out.close();
            return ret;
        } catch (Exception exp) {
        }
        return null;
    }

    /**
     * Maps kind codes to names for reports. Code 0 gives "UNKNOWN", and any unlisted code gives
     * lowercase "unknown".
     */
    private static String getKindName(int kind) {
        switch (kind) {
            case 5:
                return "SPRITE_IMAGE";
            case 6:
                return "SPRITE_JSON";
            case 1:
                return "STYLE";
            case 2:
                return "SOURCE";
            case 4:
                return "GLYPHS";
            case 3:
                return "TILE";
            case 0:
                return "UNKNOWN";
            default:
                return "unknown";
        }
    }
}
