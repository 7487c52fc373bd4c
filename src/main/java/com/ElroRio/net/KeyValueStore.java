/*
 * Keeps a process-wide list of key-value pairs in insertion order, skips an add whose pair is
 * already stored, and returns every value recorded under a key.
 */
package com.ElroRio.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyValueStore {
    private static Map<String, String> seen = new HashMap<>();
    private static List<Pair> pairs = new ArrayList<>();

    public static List<String> getValues(String key) {
        List<String> list = new ArrayList<>();
        for (Pair pair : pairs) {
            if (pair.key.equals(key)) {
                list.add(pair.value);
            }
        }
        return list;
    }


    public static void add(String key, String value) {
        // The pair is looked up by the key and value joined into one string, so adding the same
        // key and value again leaves the list unchanged.
        if (!seen.containsKey(key + value)) {
            seen.put(key + value, value);
            Pair pair = new Pair();
            pair.key = key;
            pair.value = value;
            pairs.add(pair);
        }
    }

    static class Pair {
        String key;
        String value;
    }
}
