package kr.telvimex.tcohce;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Captures the application context for the card module when the app process starts (declared in
 * the manifest, so it is created before Application.onCreate). Queries are not served.
 */
public class TCOHCEInitProvider extends ContentProvider {
    public static Context context;
    public static Context appContext;

    @Override
    public boolean onCreate() {
        context = getContext();
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return true;
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
}
