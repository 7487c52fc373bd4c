package com.ElroRio.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON and row objects as String-valued maps, e.g. for SimpleAdapter.
 */
public class JsonMapUtil {

    /**
     * A JSON array of objects as maps; bad JSON gives the maps read before the error.
     */
    public static List<Map<String, Object>> toMapList(String jsonArray) {
        // Values are stored as text, so a JSON null becomes "null" and nested objects their JSON
        // text.
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jsonArray);
            for (int i = 0; i < array.length(); i++) {
                // A non-object element throws here, ending the loop with the maps read so far.
                list.add(new HashMap<String, Object>(toMap(array.getJSONObject(i))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same as toMapList(String).
     */
    public static List<Map<String, Object>> parseList(String jsonArray) {
        return toMapList(jsonArray);
    }

    /**
     * Same as toMapList(String).
     */
    public static List<Map<String, Object>> parseMapList(String jsonArray) {
        return toMapList(jsonArray);
    }

    /**
     * Each object's public fields by name, as text; null fields are left out.
     */
    public static <T> List<Map<String, String>> toMapList(List<T> objects) {
        List<Map<String, String>> list = new ArrayList<>();
        for (T object : objects) {
            Map<String, String> map = new HashMap<>();
            // getFields returns public fields only, inherited and static ones included.
            for (Field field : object.getClass().getFields()) {
                try {
                    Object value = field.get(object);
                    if (value != null) map.put(field.getName(), String.valueOf(value));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            list.add(map);
        }
        return list;
    }

    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // String.valueOf of JSONObject.NULL gives "null", not a missing key.
            map.put(key, String.valueOf(json.opt(key)));
        }
        return map;
    }

    /**
     * Sets the target's public int and String fields from the keys of the same name and returns
     * the target; fields without a key keep their values.
     */
    public static Object fromJson(JSONObject src, Object target) throws JSONException {
        // Static public fields are also matched and would be set on the class.
        for (Field field : target.getClass().getFields()) {
            if (!src.has(field.getName())) continue;
            try {
                // getInt throws on a non-numeric value, leaving fields set before it changed.
                if (field.getType() == int.class) field.setInt(target, src.getInt(field.getName()));
                else if (field.getType() == String.class) field.set(target, src.getString(field.getName()));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return target;
    }
}
