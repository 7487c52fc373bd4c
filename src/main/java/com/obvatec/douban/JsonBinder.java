/*
 * Fills an existing object from a JSONObject by matching each field name declared on the object's
 * class to a JSON key. bind sets plain values directly, recurses into nested objects the field
 * already holds, and hands JSON arrays to bindList. bindList builds one element per array entry
 * and binds it in turn. Errors are printed and the field or element skipped, so a partial result
 * is normal.
 */
package com.obvatec.douban;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBinder {
    public static Object bind(JSONObject json, Object pojo) {
        Class<? extends Object> cls = pojo.getClass();
        // Only fields declared on the runtime class itself are read, so inherited fields are not
        // bound.
        Field fields[] = cls.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // Needed so that private fields can be read and set as well.
            field.setAccessible(true);

            String fieldName = field.getName();

            // JSON keys without a matching field, and fields without a key, are left untouched.
            if (json.has(fieldName)) {
                try {
                    Object jsonValue = json.get(fieldName);
                    Class<?> fieldType = field.getType();
                    // A number is narrowed to a float, short or byte field first, as set() only widens.
                    if (jsonValue instanceof Number) {
                        Number number = (Number) jsonValue;
                        // For example, JSON 7 arrives as an Integer, so a float field gets 7.0f.
                        if (fieldType == float.class) jsonValue = number.floatValue();
                        else if (fieldType == short.class) jsonValue = number.shortValue();
                        else if (fieldType == byte.class) jsonValue = number.byteValue();
                    }

                    // Exact class matches are set, and primitive fields take their boxed value; a
                    // JSON number sent for a String field is skipped.
                    if (fieldType == jsonValue.getClass() || fieldType.isPrimitive())
                        field.set(pojo, jsonValue);
                    else if (jsonValue instanceof JSONObject) {
                        // The nested object is bound in place, so the field must already hold an
                        // instance; Movie and Cast create theirs up front.
                        Object fieldValue = field.get(pojo);
                        bind((JSONObject) jsonValue, fieldValue);
                    } else if (jsonValue instanceof JSONArray && field.get(pojo) instanceof List) {
                        Object fieldValue = field.get(pojo);
                        Type type =  field.getGenericType();
                        //捕获类型
                        ParameterizedType pt = (ParameterizedType) type;
                        //类型是个数组，因为List只有一个T所以只有一个Type
                        Class<? extends Object> listItemClass = (Class<? extends Object>)pt.getActualTypeArguments()[0];
                        // Elements are appended, so entries already in the list stay.
                        bindList((JSONArray) jsonValue,(List<Object>)fieldValue,listItemClass);
                    }

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return pojo;
    }

    /**
     * @param jsonArray JSON中的对应的JSONArray
     * @param pojoList  POJO的List成员变量
     */
    public static void bindList(JSONArray jsonArray, List<Object> pojoList, Class<? extends Object> type) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject json = jsonArray.getJSONObject(i);
                // The element class needs an accessible no-argument constructor; a failing entry
                // is skipped and the loop goes on.
                Object pojoListItem = type.newInstance();
                bind(json, pojoListItem);
                pojoList.add(pojoListItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
