/*
 * Converts objects to and from JSON by reflection over fields marked @Json: toJson walks the
 * fields and toValue recurses into arrays, collections, maps and nested objects, while fromJson
 * builds the class with its no-argument constructor and fromValue picks each conversion from the
 * field's declared type. Null fields are left out on writing, and fields missing from the JSON are
 * left untouched on reading.
 */
package com.qualabex.json;

import com.qualabex.json.annotations.CollectionParameterType;
import com.qualabex.json.annotations.Json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes the fields marked @Json of an object, under their given names, and restores them.
 * Collections and maps come back with the element type that @CollectionParameterType gives; map
 * keys are written as strings.
 */
public class Serializer {

    public static JsonObject serializeObject(Object object) throws Exception {
        return new JsonObject(toJson(object));
    }

    public static <T> T unserializeObject(Class<T> type, JsonObject json) throws Exception {
        return fromJson(type, json.json);
    }

    private static String nameOf(Field field) {
        String name = field.getAnnotation(Json.class).name();
        // An empty name in the annotation means the field's own name is used as the key.
        return name.isEmpty() ? field.getName() : name;
    }

    private static JSONObject toJson(Object object) throws Exception {
        JSONObject json = new JSONObject();
        // Only fields declared by the object's own class are written; inherited fields are not.
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.getAnnotation(Json.class) == null)
                continue;
            field.setAccessible(true);
            Object value = field.get(object);
            if (value != null)
                json.put(nameOf(field), toValue(value));
        }
        return json;
    }

    private static Object toValue(Object value) throws Exception {
        // These go into the JSON as they are.
        if (value instanceof String || value instanceof Number || value instanceof Boolean)
            return value;
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++)
                array.put(toValue(Array.get(value, i)));
            return array;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value)
                array.put(toValue(item));
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                object.put(String.valueOf(entry.getKey()), toValue(entry.getValue()));
            return object;
        }
        // Anything else is treated as a nested object and written through its own @Json fields.
        return toJson(value);
    }

    private static <T> T fromJson(Class<T> type, JSONObject json) throws Exception {
        // Needs a no-argument constructor; fields absent from the JSON keep whatever it sets.
        T object = type.getDeclaredConstructor().newInstance();
        for (Field field : type.getDeclaredFields()) {
            if (field.getAnnotation(Json.class) == null || !json.has(nameOf(field)))
                continue;
            CollectionParameterType param = field.getAnnotation(CollectionParameterType.class);
            field.setAccessible(true);
            // The annotation's param gives the element type for collections and map values; a
            // field without it passes Object.class.
            field.set(object, fromValue(field.getType(), param == null ? Object.class : param.param(), json.get(nameOf(field))));
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private static Object fromValue(Class<?> type, Class<?> param, Object value) throws Exception {
        // JSON null becomes Java null whatever the declared type.
        if (value == JSONObject.NULL)
            return null;
        if (type == String.class)
            return value.toString();
        // Any JSON number is narrowed with intValue, e.g. 4.7 gives 4.
        if (type == int.class || type == Integer.class)
            return ((Number) value).intValue();
        if (type == boolean.class || type == Boolean.class)
            return value;
        if (type.isArray()) {
            JSONArray json = (JSONArray) value;
            Object array = Array.newInstance(type.getComponentType(), json.length());
            for (int i = 0; i < json.length(); i++)
                Array.set(array, i, fromValue(type.getComponentType(), Object.class, json.get(i)));
            return array;
        }
        if (Collection.class.isAssignableFrom(type)) {
            JSONArray json = (JSONArray) value;
            // The declared collection type must be a concrete class with a no-argument
            // constructor, e.g. ArrayList rather than List.
            Collection<Object> collection = (Collection<Object>) type.getDeclaredConstructor().newInstance();
            for (int i = 0; i < json.length(); i++)
                collection.add(fromValue(param, Object.class, json.get(i)));
            return collection;
        }
        if (Map.class.isAssignableFrom(type)) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = (Map<String, Object>) type.getDeclaredConstructor().newInstance();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromValue(param, Object.class, json.get(key)));
            }
            return map;
        }
        // Any other type is read as a nested object, so the value must be a JSONObject.
        return fromJson(type, (JSONObject) value);
    }
}
