package com.ElroRio.util;

import org.json.JSONException;
import org.json.JSONTokener;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Generic form of LegacyJsonParser: the target type, with its type arguments, is taken from a
 * TypeToken subclass, e.g. new JsonParser().new TypeToken&lt;PixivRootT&lt;Body&gt;&gt;(){}.
 */
public class JsonParser {

    /**
     * An inner class, so it needs a JsonParser instance; it must be subclassed with a concrete
     * type argument.
     */
    public abstract class TypeToken<T> {
        protected TypeToken() {
        }

        Type getType() {
            // Reads the direct superclass, so the subclass must extend TypeToken itself; a raw
            // subclass throws ClassCastException.
            return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, TypeToken<T> token) throws IllegalAccessException, InstantiationException, JSONException {
        return (T) LegacyJsonParser.convert(new JSONTokener(json).nextValue(), token.getType());
    }
}
