/*
 * Opens the "tco" database lazily through greenDAO's generated DaoMaster and keeps a single
 * DaoSession, which every later call returns.
 */
package com.garmetro.map.manager;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.nfc.DaoMaster;
import com.garmetro.map.entity.nfc.DaoSession;

import org.greenrobot.greendao.database.Database;

public final class TcoSessionHolder {
    private static final String TCO_DB_NAME = "tco";
    private static boolean initialized = false;
    private static DaoSession session = null;

    public static DaoSession getTcoSession() {
        // The first call opens the database for writing and creates the session; later calls skip
        // this block.
        if (session == null) {
            // init TcoDb access
            DaoMaster.DevOpenHelper tcoDaoOpenHelper =
                    new DaoMaster.DevOpenHelper(CKMapApplication.getContext(), TCO_DB_NAME);
            Database tcoDB = tcoDaoOpenHelper.getWritableDb();
            DaoMaster daoMaster = new DaoMaster(tcoDB);
            session = daoMaster.newSession();
        }
        return session;
    }
}
