/*
 * Opens the SQLite database ckmap.db through ORMLite, creates the route search history table when
 * the database is first created, and hands out a cached DAO for that table. Raising
 * DATABASE_VERSION makes the platform call onUpgrade for existing installs, and onUpgrade here
 * only logs the old and new version numbers. version512 and addColumn are private raw-SQL helpers
 * for schema changes. Errors in table creation and SQL are logged or swallowed rather than thrown.
 */
package com.garmetro.map.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garmetro.map.util.Logger;
import com.garmetro.map.entity.RoutesSearchHistoryEntity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    private static final String DATABASE_NAME = "ckmap.db";

    private static final int VERSION_10 = 1;

    /**
     * Passed to the super constructor: an installed database with a lower version triggers
     * onUpgrade, and a fresh install triggers onCreate.
     */
    private static final int DATABASE_VERSION = 2;

    private Dao<RoutesSearchHistoryEntity, Integer> mRoutesSearchHistoryDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // IfNotExists makes a repeat call harmless; any failure is logged and swallowed, so
            // the helper still opens without the table.
            TableUtils.createTableIfNotExists(connectionSource, RoutesSearchHistoryEntity.class);
        } catch (Exception e) {
            Logger.error(DatabaseHelper.class.getName(), "failed to create db table!");
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Logged at error level so the version pair is visible; no table is changed.
        Logger.error(TAG, "[oldVersion][" + oldVersion + "], [newVersion][" + newVersion + "]");
    }

    private void version512(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) throws SQLException {
        // The first statement that fails is logged by its message, and the statements after it do
        // not run.
        try {
            sqLiteDatabase.execSQL("alter table searchhistory rename to temp_searchhistory");
            sqLiteDatabase.execSQL("drop table if exists searchhistory");
            sqLiteDatabase.execSQL("insert into searchhistory (keyword, time, type) select keyword, time, type from temp_searchhistory");
            sqLiteDatabase.execSQL("drop table if exists temp_searchhistory");
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * 为了防止升级时添加新列出错，首先在添加之前验证列是否已经存在
     */
    private void addColumn(SQLiteDatabase database, String tableName, String newColumn, String newColumnType) {
        Cursor cursor = null;
        try {
            try {

                // Probes for the column: if the select compiles, rawQuery returns a cursor and the
                // method returns without altering. If the column is missing the query throws, and
                // the catch adds it.
                String query = "select " + newColumn + " from " + tableName + " limit 0,1";
                cursor = database.rawQuery(query, new String[] {});
                if (cursor != null) {
                    return;
                }
            } catch (Exception ex) {

                try {
                    // A failed alter is swallowed silently.
                    String execute = "alter table " + tableName + " add " + newColumn + " " + newColumnType;
                    database.execSQL(execute);
                } catch (Exception e) {
                }

            }

        } finally {
            // Closes the probe cursor on every path, including the early return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * searched route list table
     */
    public Dao<RoutesSearchHistoryEntity, Integer> getRoutesSearchHistoryDao() throws SQLException {
        // Created on the first call and reused afterwards.
        if (mRoutesSearchHistoryDao == null) {
            mRoutesSearchHistoryDao = getDao(RoutesSearchHistoryEntity.class);
        }
        return mRoutesSearchHistoryDao;
    }
}
