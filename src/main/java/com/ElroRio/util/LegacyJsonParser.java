package com.ElroRio.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps JSON onto plain classes by reflection: each declared field (of the class and its
 * superclasses; a field hidden by a subclass field of the same name is left alone) is set from
 * the key of the same name. Missing keys keep the field's default. Handles String (a number is
 * kept as its text), int, long, boolean, Date (ISO 8601), arrays, List&lt;E&gt; and nested objects.
 */
public class LegacyJsonParser {

    /**
     * null when the text does not parse into the type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            // nextValue reads the first JSON value only.
            return (T) convert(new JSONTokener(json).nextValue(), type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Entries that do not map are left out.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonList(JSONArray array, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add((T) convert(array.get(i), type));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    static Object convert(Object value, Type type) throws InstantiationException, IllegalAccessException, JSONException {
        // JSON null maps to null; primitive fields then keep their default.
        if (value == null || value == JSONObject.NULL) return null;
        Class<?> raw = rawClass(type);
        // Any value gives its text, so an object becomes its JSON text.
        if (raw == String.class) return value.toString();
        // Fractions truncate, 3.9 gives 3; a non-numeric string throws NumberFormatException.
        if (raw == int.class || raw == Integer.class) return toNumber(value).intValue();
        if (raw == long.class || raw == Long.class) return toNumber(value).longValue();
        // Only the text "true", in any case, is true; 1 gives false.
        if (raw == boolean.class || raw == Boolean.class) return Boolean.valueOf(value.toString());
        if (raw == Date.class) {
            try {
                // Needs an offset such as "+08:00" or "Z"; text that does not parse gives null.
                return DateUtil.createDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(value.toString());
            } catch (ParseException e) {
                return null;
            }
        }
        if (raw.isArray() || List.class.isAssignableFrom(raw)) {
            // A non-array value throws ClassCastException.
            JSONArray array = (JSONArray) value;
            // A raw List has no element type and throws ClassCastException here.
            Type element = raw.isArray() ? raw.getComponentType() : ((ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(convert(array.get(i), element));
            if (!raw.isArray()) return list;
            // Array.set unboxes into primitive arrays, so a null element of an int[] throws
            // IllegalArgumentException.
            Object result = Array.newInstance(raw.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) Array.set(result, i, list.get(i));
            return result;
        }
        JSONObject json = (JSONObject) value;
        // Needs an accessible no-argument constructor; a non-static inner class has none.
        Object target = raw.newInstance();
        Set<String> seen = new HashSet<>();
        Type owner = type;
        // owner steps up with c so type variables are resolved against the type arguments each
        // superclass is given.
        for (Class<?> c = raw; c != null && c != Object.class; owner = c.getGenericSuperclass(), c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Subclasses are visited first, so a superclass field hidden by the same name is
                // skipped.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || !seen.add(field.getName())) continue;
                if (!json.has(field.getName())) continue;
                Object v = convert(json.get(field.getName()), resolve(field.getGenericType(), c, owner));
                if (v == null && field.getType().isPrimitive()) continue;
                // Needed for private fields.
                field.setAccessible(true);
                field.set(target, v);
            }
        }
        return target;
    }

    private static Number toNumber(Object value) {
        // Text is parsed as a double, so "12" gives 12.0 before narrowing.
        return value instanceof Number ? (Number) value : Double.valueOf(value.toString());
    }

    /**
     * A field typed by a type variable of its class takes the argument the owner type gives it.
     */
    private static Type resolve(Type fieldType, Class<?> declaring, Type owner) {
        // A raw or non-generic owner leaves the variable, which rawClass then maps to its first
        // bound.
        if (fieldType instanceof TypeVariable && owner instanceof ParameterizedType) {
            TypeVariable<?>[] params = declaring.getTypeParameters();
            for (int i = 0; i < params.length; i++) {
                if (params[i].equals(fieldType)) return ((ParameterizedType) owner).getActualTypeArguments()[i];
            }
        }
        return fieldType;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        // An unresolved variable falls back to its first bound, Object when none is declared.
        if (type instanceof TypeVariable) return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        return (Class<?>) type;
    }
}
