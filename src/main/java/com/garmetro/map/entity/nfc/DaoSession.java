/*
 * Per-session greenDAO context that holds its own copy of the transaction DAO config, set to the
 * requested identity scope. The cloned config keeps identity caches separate between sessions made
 * from one DaoMaster.
 */
package com.garmetro.map.entity.nfc;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
    private final DaoConfig tCOTransactionDaoConfig;
    private final TCOTransactionDao tCOTransactionDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloning before initIdentityScope puts the scope on this session's copy and leaves the
        // master's shared config untouched.
        tCOTransactionDaoConfig = daoConfigMap.get(TCOTransactionDao.class).clone();
        tCOTransactionDaoConfig.initIdentityScope(type);
        tCOTransactionDao = new TCOTransactionDao(tCOTransactionDaoConfig, this);
        registerDao(TCOTransaction.class, tCOTransactionDao);
    }

    /**
     * Empties only this session's identity cache; rows in the database stay.
     */
    public void clear() {
        tCOTransactionDaoConfig.clearIdentityScope();
    }

    public TCOTransactionDao getTCOTransactionDao() {
        return tCOTransactionDao;
    }
}
