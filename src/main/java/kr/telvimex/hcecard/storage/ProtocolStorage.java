/*
 * Keeps an ordered list of protocol strings in memory and mirrors it to storage inherited from
 * FileStorage as one '/'-joined byte string. The single instance loads and splits the stored bytes
 * on first access. Each add or remove then rewrites the whole list under a shared fair read-write
 * lock, and an empty list clears the stored data.
 */
package kr.telvimex.hcecard.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kr.telvimex.hcecard.util.FileStorage;
import kr.telvimex.tcohce.Util.AppLogger;

/**
 * 프로토콜 문자열 목록을 '/' 구분자로 이어 붙여 보관하는 저장소
 */
public final class ProtocolStorage extends FileStorage {
    private static ProtocolStorage instance = null;
    /**
     * Static and fair, so every instance method shares it and waiting threads get it roughly in
     * arrival order.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock(true);

    private List<String> entries;

    /**
     * Creates the instance on first call, which is when stored data is loaded.
     */
    public static ProtocolStorage saveCardIdentity() {
        if (instance == null) {
            instance = new ProtocolStorage();
        }

        return instance;
    }

    private ProtocolStorage() {
        byte[] data = loadProtocolData();
        if (data == null) {
            entries = new ArrayList<>();
            return;
        }

        String[] tmp;
        try {
            // Stored "a/b" becomes ["a","b"], so an entry that itself holds '/' comes back as
            // several entries after a reload.
            tmp = new String(data).split("/");
        } catch (Exception e) {
            tmp = new String[0];
            tmp[0] = new String(data);
        }

        entries = new ArrayList<>(Arrays.asList(tmp));
    }

    public int size() {
        try {
            lock.readLock().lock();
            return entries.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getEntry(int i) {
        try {
            lock.readLock().lock();
            AppLogger.debug("ProtocolStorage GetData : %d", i);
            return entries.get(i);
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean addEntry(String data) {
        try {
            lock.writeLock().lock();
            entries.add(data);
            AppLogger.debug("ProtocolStorage Added : [%s] [%d]", data, entries.size());
            // Runs while the write lock is still held, so the stored text matches the list right
            // after this change.
            return clearTransLog();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean removeEntry(int i) {
        try {
            lock.writeLock().lock();
            AppLogger.debug("ProtocolStorage Removed : %d", i);
            entries.remove(i);
            return clearTransLog();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 변경된 프로토콜 데이터를 즉시 기록한다. 남은 데이터가 없으면 저장된 데이터를 지운다.
     *
     * @return 기록 성공 여부
     */
    private boolean clearTransLog() {
        boolean write;
        try {
            // The lock is reentrant, so taking it again inside addEntry or removeEntry does not
            // block. serialize may then take the read lock, because the write holder may also
            // read.
            lock.writeLock().lock();
            byte[] src = serialize();
            AppLogger.debug("ProtocolStorage Commit : [%s]", src == null ? "" : new String(src));
            // A null result means the list is empty, so stored data is cleared rather than saved.
            write = src == null ? clearProtocolData() : saveProtocolData(src);
            if (!write) {
                AppLogger.error("Fail to commit");
            }
            return write;
        } finally {
            lock.writeLock().unlock();
        }
    }

    private byte[] serialize() {
        try {
            lock.readLock().lock();
            if (entries.size() == 0) {
                return null;
            }

            StringBuilder builder = new StringBuilder();
            for (String entry : entries) {
                builder.append(entry).append("/");
            }
            // For ["a","b"] the builder holds "a/b/", and cutting the last character gives "a/b".
            return builder.toString().substring(0, builder.length() - 1).getBytes();
        } finally {
            lock.readLock().unlock();
        }
    }
}
