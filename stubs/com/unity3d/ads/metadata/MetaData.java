// Stand-in for the Unity Ads SDK's MetaData (not served): set() collects entries, commit() keeps
// them in the SDK's stored metadata (one map for the process) and prints them.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaData {

    private static final Map<String, Object> stored = new ConcurrentHashMap<>();

    private final Map<String, Object> entries = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        entries.put(key, value);
    }

    public void commit() {
        System.out.println("Unity Ads MetaData commit " + entries);
        stored.putAll(entries);
    }
}
