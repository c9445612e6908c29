/*
 * Stored transaction row for the greenDAO transaction table. The no-argument constructor builds a
 * new local event, and the all-fields constructor is used when the values are already known. The
 * no-argument one fills time, device, location and card identity from shared app state and derives
 * the id from them; type, amount, balance and the other details are left for the caller. Once the
 * entity is attached through __setDaoSession, delete, refresh and update forward to the session's
 * DAO.
 */
package com.garmetro.map.entity.nfc;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.LocationMonitor;
import android.util.Base64;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.UUID;

import org.greenrobot.greendao.DaoException;

public class TCOTransaction {
    private static final String TAG = "TCOTransaction";

    /**
     * Values stored in type; extractRedeemCode reads extra only for TRANS_TYPE_CHARGE.
     */
    public static final String TRANS_TYPE_NFC = "nfc";
    public static final String TRANS_TYPE_CHARGE = "charge";
    public static final String TRANS_TYPE_REFUND = "refund";

    /**
     * Values for ride_kind.
     */
    public static final int RIDE_KIND_GET_ON = 0;
    public static final int RIDE_KIND_GET_OFF = 1;

    public String id;
    public long ts;
    public String type;
    public int amount;
    public int balance;
    public String number; // tco card number
    public String ckid;
    public String device_id;
    public boolean is_transfer;
    public int ride_kind;
    public long reported_ts;
    public String extra;
    public double lat;
    public double lng;

    // TCOCard completed by TCOManager. default ts: current time, device_id: installation id.
    public TCOTransaction() {
        ts = Calendar.getInstance().getTimeInMillis();
        device_id = CKUtil.getDeviceInstallationId();
        reported_ts = 0;
        // Without a current location, lat and lng keep their default 0.0.
        LatLng latLng = LocationMonitor.getInstance().getLatLng();
        if (latLng != null) {
            lat = latLng.getLatitude();
            lng = latLng.getLongitude();
        }
        // Card identity comes from the current card; without one, ckid falls back to the value
        // from TCOManager.getPendingCardDisableTask, else the empty string, and number stays null.
        TCOCard card = TCOManager.getCard();
        if (card != null) {
            number = card.getNumber();
            ckid = card.getCkid();
        } else {
            String pendingCkid = TCOManager.getPendingCardDisableTask();
            if (pendingCkid != null) {
                ckid = pendingCkid;
            } else {
                ckid = "";
            }
        }
        // The id hashes ckid, device id and the millisecond timestamp joined by commas, so two
        // transactions with the same ckid and device in the same millisecond get the same id.
        // String.getBytes uses the platform default charset. The 32-byte SHA-256 digest encodes to
        // 44 Base64 characters, and flag 0 is Base64.DEFAULT, which appends a newline that trim
        // removes.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update((ckid + "," + device_id + "," + ts).getBytes());
            id = Base64.encodeToString(md.digest(), 0).trim();
        } catch (Exception e) {
            CKUtil.logExceptionStacktrace("TCOTransaction", e);
            id = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /**
     * Parses extra as a JSON object and returns its code field, but only for charge transactions
     * with non-empty extra; every other case gives null, as does a missing code field. Parse
     * failures are not caught here and reach the caller.
     */
    public String extractRedeemCode() {
        if (TRANS_TYPE_CHARGE.equals(type)) {
            if (!TextUtils.isEmpty(extra)) {
                JSONObject jsonObject = JSONObject.parseObject(extra);
                if (jsonObject != null) {
                    return jsonObject.getString("code");
                }
            }
        }
        return null;
    }

    /**
     * Sets every field as given and skips the defaults and id derivation of the no-argument
     * constructor; ride_kind comes before is_transfer here, the reverse of the field order.
     */
    public TCOTransaction(String id, long ts, String type, int amount, int balance, String number, String ckid, String device_id, int ride_kind, boolean is_transfer, long reported_ts, String extra, double lat, double lng) {
        this.id = id;
        this.ts = ts;
        this.type = type;
        this.amount = amount;
        this.balance = balance;
        this.number = number;
        this.ckid = ckid;
        this.device_id = device_id;
        this.ride_kind = ride_kind;
        this.is_transfer = is_transfer;
        this.reported_ts = reported_ts;
        this.extra = extra;
        this.lat = lat;
        this.lng = lng;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTs() {
        return this.ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getAmount() {
        return this.amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getBalance() {
        return this.balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCkid() {
        return this.ckid;
    }

    public void setCkid(String ckid) {
        this.ckid = ckid;
    }

    public String getDevice_id() {
        return this.device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public int getRide_kind() {
        return this.ride_kind;
    }

    public void setRide_kind(int ride_kind) {
        this.ride_kind = ride_kind;
    }

    public boolean getIs_transfer() {
        return this.is_transfer;
    }

    public void setIs_transfer(boolean is_transfer) {
        this.is_transfer = is_transfer;
    }

    public long getReported_ts() {
        return this.reported_ts;
    }

    public void setReported_ts(long reported_ts) {
        this.reported_ts = reported_ts;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public double getLat() {
        return this.lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return this.lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * The session and DAO are set together by __setDaoSession and stay null until then, which is
     * what the detached checks below test.
     */
    private transient DaoSession daoSession;
    private transient TCOTransactionDao myDao;

    /**
     * Passing null detaches the entity, after which delete, refresh and update throw DaoException.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getTCOTransactionDao() : null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }
}
