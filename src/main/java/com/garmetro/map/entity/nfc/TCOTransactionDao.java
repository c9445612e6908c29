/*
 * Maps TCOTransaction objects to the TCOTRANSACTION SQLite table through greenDAO, keyed by a
 * string id. createTable and dropTable manage the schema. On writes greenDAO fills a prepared
 * statement through one of the two bindValues overloads. On reads it calls readKey or readEntity
 * with a cursor offset that points at the row's first column. The Properties class, the CREATE
 * TABLE statement, the 1-based bind positions and the 0-based cursor offsets all share one column
 * order, so all four must change together.
 */
package com.garmetro.map.entity.nfc;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The key type is String, so SQLite never assigns the key: each entity must carry its own id.
 */
public class TCOTransactionDao extends AbstractDao<TCOTransaction, String> {

    public static final String TABLENAME = "TCOTRANSACTION";
    /**
     * Handed to each entity in attachEntity; it stays null when the single-argument constructor is
     * used.
     */
    private DaoSession daoSession;

    /**
     * Property descriptors for building queries. The first argument is the ordinal, which equals
     * the column's cursor offset, and only Id is flagged as the primary key.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Ts = new Property(1, long.class, "ts", false, "TS");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Amount = new Property(3, int.class, "amount", false, "AMOUNT");
        public final static Property Balance = new Property(4, int.class, "balance", false, "BALANCE");
        public final static Property Number = new Property(5, String.class, "number", false, "NUMBER");
        public final static Property Ckid = new Property(6, String.class, "ckid", false, "CKID");
        public final static Property Device_id = new Property(7, String.class, "device_id", false, "DEVICE_ID");
        public final static Property Ride_kind = new Property(8, int.class, "ride_kind", false, "RIDE_KIND");
        public final static Property Is_transfer = new Property(9, boolean.class, "is_transfer", false, "IS_TRANSFER");
        public final static Property Reported_ts = new Property(10, long.class, "reported_ts", false, "REPORTED_TS");
        public final static Property Extra = new Property(11, String.class, "extra", false, "EXTRA");
        public final static Property Lat = new Property(12, double.class, "lat", false, "LAT");
        public final static Property Lng = new Property(13, double.class, "lng", false, "LNG");
    }


    /**
     * With no session, every entity this DAO attaches receives a null session.
     */
    public TCOTransactionDao(DaoConfig config) {
        super(config);
    }

    /**
     * Keeps the session so attachEntity can pass it to the entities this DAO attaches.
     */
    public TCOTransactionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, the same prefix guards the table and both indexes, so running this
        // on an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is a NOT NULL text primary key, so inserting an entity whose id is null fails.
        // Booleans are stored as INTEGER 0 or 1, and coordinates as REAL.
        db.execSQL("CREATE TABLE " + constraint + "\"TCOTRANSACTION\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TS\" INTEGER NOT NULL ," + // 1: ts
                "\"TYPE\" TEXT," + // 2: type
                "\"AMOUNT\" INTEGER NOT NULL ," + // 3: amount
                "\"BALANCE\" INTEGER NOT NULL ," + // 4: balance
                "\"NUMBER\" TEXT," + // 5: number
                "\"CKID\" TEXT," + // 6: ckid
                "\"DEVICE_ID\" TEXT," + // 7: device_id
                "\"RIDE_KIND\" INTEGER NOT NULL ," + // 8: ride_kind
                "\"IS_TRANSFER\" INTEGER NOT NULL ," + // 9: is_transfer
                "\"REPORTED_TS\" INTEGER NOT NULL ," + // 10: reported_ts
                "\"EXTRA\" TEXT," + // 11: extra
                "\"LAT\" REAL NOT NULL ," + // 12: lat
                "\"LNG\" REAL NOT NULL );"); // 13: lng
        // The descending TS index lets queries that list the newest transactions first read the
        // index in order.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TCOTRANSACTION_TS_DESC ON \"TCOTRANSACTION\"" +
                " (\"TS\" DESC);");
        // The ascending REPORTED_TS index serves range lookups and sorts on that column.
        db.execSQL("CREATE INDEX " + constraint + "IDX_TCOTRANSACTION_REPORTED_TS ON \"TCOTRANSACTION\"" +
                " (\"REPORTED_TS\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Only the table is named, because SQLite drops a table's indexes along with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TCOTRANSACTION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TCOTransaction entity) {
        // Bindings are cleared first so that a null string field, which is then skipped, is stored
        // as NULL rather than keeping a value bound for an earlier entity.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            // Bind positions are 1-based: position n holds the column with Properties ordinal n-1.
            stmt.bindString(1, id);
        }
        stmt.bindLong(2, entity.getTs());
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
        stmt.bindLong(4, entity.getAmount());
        stmt.bindLong(5, entity.getBalance());
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(6, number);
        }
 
        String ckid = entity.getCkid();
        if (ckid != null) {
            stmt.bindString(7, ckid);
        }
 
        String device_id = entity.getDevice_id();
        if (device_id != null) {
            stmt.bindString(8, device_id);
        }
        stmt.bindLong(9, entity.getRide_kind());
        // The boolean is written as 1 or 0 to match the INTEGER column, and readEntity turns any
        // non-zero value back into true.
        stmt.bindLong(10, entity.getIs_transfer() ? 1L: 0L);
        stmt.bindLong(11, entity.getReported_ts());
 
        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(12, extra);
        }
        // Latitude and longitude are primitive doubles, so they are always bound and never NULL.
        stmt.bindDouble(13, entity.getLat());
        stmt.bindDouble(14, entity.getLng());
    }

    /**
     * Binds the same values as the Database overload, for callers that pass a raw Android
     * SQLiteStatement. When columns change, both overloads must change the same way.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TCOTransaction entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
        stmt.bindLong(2, entity.getTs());
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
        stmt.bindLong(4, entity.getAmount());
        stmt.bindLong(5, entity.getBalance());
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(6, number);
        }
 
        String ckid = entity.getCkid();
        if (ckid != null) {
            stmt.bindString(7, ckid);
        }
 
        String device_id = entity.getDevice_id();
        if (device_id != null) {
            stmt.bindString(8, device_id);
        }
        stmt.bindLong(9, entity.getRide_kind());
        stmt.bindLong(10, entity.getIs_transfer() ? 1L: 0L);
        stmt.bindLong(11, entity.getReported_ts());
 
        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(12, extra);
        }
        stmt.bindDouble(13, entity.getLat());
        stmt.bindDouble(14, entity.getLng());
    }

    @Override
    protected final void attachEntity(TCOTransaction entity) {
        super.attachEntity(entity);
        // Runs after the base class has registered the entity, and gives the entity the stored
        // session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column 0 counted from offset, and a NULL value reads as null.
        return cursor.isNull(offset + 0) ? null: cursor.getString(offset + 0);
    }    

    @Override
    public TCOTransaction readEntity(Cursor cursor, int offset) {
        // Offset lets the row start anywhere in the cursor: with offset 0, id is column 0 and lng
        // is column 13. Nullable text columns go through isNull, and NOT NULL numeric columns are
        // read directly.
        TCOTransaction entity = new TCOTransaction( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.getLong(offset + 1), // ts
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.getInt(offset + 3), // amount
            cursor.getInt(offset + 4), // balance
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // number
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // ckid
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // device_id
            cursor.getInt(offset + 8), // ride_kind
            cursor.getShort(offset + 9) != 0, // is_transfer
            cursor.getLong(offset + 10), // reported_ts
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // extra
            cursor.getDouble(offset + 12), // lat
            cursor.getDouble(offset + 13) // lng
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TCOTransaction entity, int offset) {
        // Refills an existing instance in place, in the same column order as the constructor path
        // above, so the two methods must stay aligned.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTs(cursor.getLong(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAmount(cursor.getInt(offset + 3));
        entity.setBalance(cursor.getInt(offset + 4));
        entity.setNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCkid(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDevice_id(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRide_kind(cursor.getInt(offset + 8));
        entity.setIs_transfer(cursor.getShort(offset + 9) != 0);
        entity.setReported_ts(cursor.getLong(offset + 10));
        entity.setExtra(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setLat(cursor.getDouble(offset + 12));
        entity.setLng(cursor.getDouble(offset + 13));
     }
    
    @Override
    protected final String updateKeyAfterInsert(TCOTransaction entity, long rowId) {
        // The SQLite row id is ignored, because the key is the entity's own string id, which is
        // already set before the insert.
        return entity.getId();
    }
    
    @Override
    public String getKey(TCOTransaction entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TCOTransaction entity) {
        // An entity counts as keyed as soon as its id is non-null; whether a stored row exists is
        // not checked.
        return entity.getId() != null;
    }

    @Override
    public final boolean isEntityUpdateable() {
        return true;
    }
    
}
