// Stand-in for Google Play services' wearable API (no Play services or watch on this host): typed values by key.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putIntegerArrayList(String key, ArrayList<Integer> value) {
        values.put(key, value);
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        values.put(key, value);
    }

    public long getLong(String key) {
        Object value = values.get(key);
        // A value stored under another type makes this cast throw ClassCastException; the Play
        // services DataMap, like Bundle, logs a warning and returns the default instead.
        return value == null ? 0L : (Long) value;
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value == null ? 0 : (Integer) value;
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Integer> getIntegerArrayList(String key) {
        return (ArrayList<Integer>) values.get(key);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        return (ArrayList<DataMap>) values.get(key);
    }
}
