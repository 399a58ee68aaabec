// Stand-in for the forked JSON:API converter (com.gustavofao.jsonapi) JSONApiConverter, written
// from the app's callers: reads JSON:API documents into the @Type model classes and writes a model
// back as a document.
package com.gustavofao.jsonapi;

import com.activeandroid.Model;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gustavofao.jsonapi.Annotations.Excluded;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;
import com.gustavofao.jsonapi.Models.JSONApiObject;
import com.gustavofao.jsonapi.Models.JSONList;
import com.gustavofao.jsonapi.Models.Resource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JSONApiConverter {
    private static final Map<Class<?>, Serializer<?>> SERIALIZERS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    private final Map<String, Class<?>> types = new HashMap<>();

    /** Registers the resource classes by their @Type. */
    public JSONApiConverter(Class<?>... classes) {
        for (Class<?> type : classes) {
            types.put(type.getAnnotation(Type.class).value(), type);
        }
    }

    /** Registers, for every converter, the serializer of an attribute type. */
    public static <T> void addSerializer(Class<T> type, Serializer<T> serializer) {
        SERIALIZERS.put(type, serializer);
    }

    /**
     * Parses a document. Relationships are resolved against data and included; a linkage that is
     * in neither becomes a resource holding only what the linkage carries (type and id). Resources
     * of unregistered types are skipped.
     */
    public JSONApiObject fromJson(String body) throws JSONException, ReflectiveOperationException {
        JSONObject document = new JSONObject(body);
        Map<String, Resource> known = new HashMap<>();
        List<Object[]> parsed = new ArrayList<>();
        JSONArray included = document.optJSONArray("included");
        for (int i = 0; included != null && i < included.length(); i++) {
            resource(included.getJSONObject(i), known, parsed);
        }
        JSONList<Resource> data = new JSONList<>();
        Object raw = document.opt("data");
        JSONArray array = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray();
        if (raw instanceof JSONObject) {
            array.put(raw);
        }
        for (int i = 0; i < array.length(); i++) {
            Resource resource = resource(array.getJSONObject(i), known, parsed);
            if (resource != null) {
                data.add(resource);
            }
        }
        // Linkages found here can add new resources to the end of the list.
        for (int i = 0; i < parsed.size(); i++) {
            relationships((Resource) parsed.get(i)[0], (JSONObject) parsed.get(i)[1], known, parsed);
        }
        return new JSONApiObject(data, document);
    }

    private Resource resource(JSONObject json, Map<String, Resource> known, List<Object[]> parsed)
            throws JSONException, ReflectiveOperationException {
        Class<?> type = types.get(json.optString("type"));
        if (type == null) {
            return null;
        }
        String id = json.isNull("id") ? null : json.getString("id");
        String key = json.getString("type") + "|" + id;
        if (id != null && known.containsKey(key)) {
            return known.get(key);
        }
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Resource resource = (Resource) constructor.newInstance();
        resource.id = id;
        if (id != null) {
            known.put(key, resource);
        }
        parsed.add(new Object[]{resource, json});
        JSONObject links = json.optJSONObject("links");
        if (links != null) {
            resource.links = toMap(links);
        }
        JSONObject attributes = json.optJSONObject("attributes");
        if (attributes != null) {
            for (Map.Entry<String, Field> entry : fields(type).entrySet()) {
                Field field = entry.getValue();
                if (attributes.has(entry.getKey()) && !isRelationship(field)) {
                    Object value = read(field, attributes.get(entry.getKey()));
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(resource, value);
                    }
                }
            }
        }
        return resource;
    }

    private void relationships(Resource resource, JSONObject json, Map<String, Resource> known, List<Object[]> parsed)
            throws JSONException, ReflectiveOperationException {
        JSONObject relationships = json.optJSONObject("relationships");
        if (relationships == null) {
            return;
        }
        for (Map.Entry<String, Field> entry : fields(resource.getClass()).entrySet()) {
            Field field = entry.getValue();
            JSONObject relationship = relationships.optJSONObject(entry.getKey());
            if (relationship == null || !relationship.has("data") || !isRelationship(field)) {
                continue;
            }
            Object data = relationship.get("data");
            if (data instanceof JSONArray && Collection.class.isAssignableFrom(field.getType())) {
                JSONList<Resource> list = new JSONList<>();
                for (int i = 0; i < ((JSONArray) data).length(); i++) {
                    Resource related = resource(((JSONArray) data).getJSONObject(i), known, parsed);
                    if (related != null) {
                        list.add(related);
                    }
                }
                field.set(resource, list);
            } else if (data instanceof JSONObject) {
                Resource related = resource((JSONObject) data, known, parsed);
                if (field.getType().isInstance(related)) {
                    field.set(resource, related);
                }
            } else if (data == JSONObject.NULL) {
                field.set(resource, null);
            }
        }
    }

    /** Converts a raw attribute value to the field's type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Field field, Object raw) {
        Class<?> type = field.getType();
        if (raw == JSONObject.NULL) {
            return null;
        }
        Serializer serializer = SERIALIZERS.get(type);
        if (serializer != null) {
            return serializer.deserialize(raw);
        }
        if (type == String.class) {
            return raw.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return raw instanceof Boolean ? raw : Boolean.valueOf(raw.toString());
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            BigDecimal number = new BigDecimal(raw.toString());
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
            if (type == short.class || type == Short.class) {
                return number.shortValue();
            }
            return number.doubleValue();
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class) type, raw.toString());
        }
        if (Map.class.isAssignableFrom(type) && raw instanceof JSONObject) {
            return toMap((JSONObject) raw);
        }
        if (Collection.class.isAssignableFrom(type) && raw instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            // a List<JsonObject> (AppConfig's card guides) holds Gson objects, not org.json ones
            boolean gson = field.getGenericType() instanceof ParameterizedType
                    && ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] == JsonObject.class;
            for (int i = 0; i < ((JSONArray) raw).length(); i++) {
                Object item = ((JSONArray) raw).isNull(i) ? null : ((JSONArray) raw).opt(i);
                list.add(gson && item != null ? JsonParser.parseString(item.toString()) : item);
            }
            return list;
        }
        return type.isInstance(raw) ? raw : null;
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.isNull(key) ? null : json.opt(key));
        }
        return map;
    }

    /**
     * Writes a resource as {"data": {type, id, attributes, relationships}}. Every field that is
     * not static, transient or @Excluded is written under its @SerialName or its field name;
     * resources and lists of resources become relationship linkages.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public JSONObject toJson(Resource resource) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        json.put("type", typeOf(resource.getClass()));
        if (resource.id != null && !resource.id.isEmpty()) {
            json.put("id", resource.id);
        }
        JSONObject attributes = new JSONObject();
        JSONObject relationships = new JSONObject();
        for (Map.Entry<String, Field> entry : fields(resource.getClass()).entrySet()) {
            Field field = entry.getValue();
            Object value = field.get(resource);
            SerialName serialName = field.getAnnotation(SerialName.class);
            boolean includeNull = serialName == null || serialName.includeNull();
            if (isRelationship(field)) {
                Object data = JSONObject.NULL;
                if (value instanceof Resource) {
                    data = linkage((Resource) value);
                } else if (value != null) {
                    JSONArray list = new JSONArray();
                    for (Object related : (Collection<?>) value) {
                        list.put(linkage((Resource) related));
                    }
                    data = list;
                }
                if (value != null || includeNull) {
                    relationships.put(entry.getKey(), new JSONObject().put("data", data));
                }
                continue;
            }
            Serializer serializer = SERIALIZERS.get(field.getType());
            if (value != null && serializer != null) {
                value = serializer.serialize(value);
            } else if (value instanceof Enum) {
                value = ((Enum<?>) value).name();
            } else if (value != null) {
                value = JSONObject.wrap(value);
            }
            if (value != null || includeNull) {
                attributes.put(entry.getKey(), value == null ? JSONObject.NULL : value);
            }
        }
        json.put("attributes", attributes);
        json.put("relationships", relationships);
        return new JSONObject().put("data", json);
    }

    private static JSONObject linkage(Resource resource) throws JSONException {
        return new JSONObject().put("type", typeOf(resource.getClass())).put("id", resource.id);
    }

    private static String typeOf(Class<?> type) {
        while (!type.isAnnotationPresent(Type.class)) {
            type = type.getSuperclass();
        }
        return type.getAnnotation(Type.class).value();
    }

    /** A field holding a resource or a list of resources. */
    private static boolean isRelationship(Field field) {
        if (Resource.class.isAssignableFrom(field.getType())) {
            return true;
        }
        if (Collection.class.isAssignableFrom(field.getType()) && field.getGenericType() instanceof ParameterizedType) {
            java.lang.reflect.Type element = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            return element instanceof Class && Resource.class.isAssignableFrom((Class<?>) element);
        }
        return false;
    }

    /** Document name → field, for the class and its superclasses up to Model; subclass fields win. */
    private static Map<String, Field> fields(Class<?> type) {
        Map<String, Field> result = FIELDS.get(type);
        if (result == null) {
            result = new LinkedHashMap<>();
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.isAnnotationPresent(Excluded.class)
                            || (c == Resource.class && (field.getName().equals("id") || field.getName().equals("links")))) {
                        continue;
                    }
                    SerialName serialName = field.getAnnotation(SerialName.class);
                    String name = serialName != null ? serialName.value() : field.getName();
                    if (!result.containsKey(name)) {
                        field.setAccessible(true);
                        result.put(name, field);
                    }
                }
            }
            FIELDS.put(type, result);
        }
        return result;
    }
}
