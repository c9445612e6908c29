/*
 * Immutable description of one record type: its enum type, the record class, a maximum count and a
 * file name derived from the type.
 */
package com.garmetro.map.manager.Records;

import java.io.Serializable;

public final class RecordConfig {

    private Type recordType;
    private Class recordClass;
    private String fileName;
    private int maxCount;

    public RecordConfig(Type type, Class clazz, int maxCount) {
        // Only the interfaces the class itself declares are checked. A class that gets
        // Serializable from a superclass or a superinterface is rejected with a RuntimeException.
        if (!implementsInterface(clazz, Serializable.class)) {
            throw new RuntimeException("Record class should implement serializable! " + clazz.getName());
        }

        this.recordType = type;
        this.recordClass = clazz;
        // For example, SearchRecord gives record_SearchRecord.json.
        this.fileName = "record_" + type.toString() + ".json";
        this.maxCount = maxCount;
    }

    public final Type getRecordType() {
        return recordType;
    }

    public final Class getRecordClass() {
        return recordClass;
    }

    public final String getFileName() {
        return fileName;
    }

    public final int getMaxCount() {
        return maxCount;
    }

    private static boolean implementsInterface(Class origin, Class target) {
        boolean isImpled = false;
        // Compares class names across the directly declared interfaces only.
        Class[] clss = origin.getInterfaces();
        for (Class cls : clss) {
            if (cls.getName().equals(target.getName())) {
                isImpled = true;
                break;
            }
        }

        return isImpled;
    }

    public enum Type {
        SearchRecord, FavoriteRecord, RouteRecord
    }
}
