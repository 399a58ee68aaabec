// Replacement server standing in for the app's backend, written from the app's callers: the in-memory resource store.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Resources by type and id; timestamps, ownership and the JSON:API representation. */
final class Store {
    /** One stored resource. Attributes hold wire values; relationships hold linkage {type,id} or arrays of them. */
    static final class Res {
        final String type;
        final String id;
        /** Id of the account that owns it, for account-owned types. */
        String owner;
        final JsonObject attrs = new JsonObject();
        final Map<String, JsonElement> rels = new LinkedHashMap<>();

        Res(String type, String id) {
            this.type = type;
            this.id = id;
        }

        boolean removed() {
            return attrs.has("removed") && attrs.get("removed").getAsBoolean();
        }

        String str(String key) {
            JsonElement e = attrs.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        int num(String key) {
            JsonElement e = attrs.get(key);
            return e == null || e.isJsonNull() ? 0 : (int) Math.round(e.getAsDouble());
        }

        /** Id of a to-one relationship, or null. */
        String ref(String rel) {
            JsonElement e = rels.get(rel);
            return e != null && e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : null;
        }

        String refType(String rel) {
            JsonElement e = rels.get(rel);
            return e != null && e.isJsonObject() ? e.getAsJsonObject().get("type").getAsString() : null;
        }

        void link(String rel, Res target) {
            if (target == null) {
                rels.remove(rel);
            } else {
                rels.put(rel, linkage(target.type, target.id));
            }
        }
    }

    private static final DateTimeFormatter WIRE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

    private final Map<String, Map<String, Res>> byType = new HashMap<>();
    private final Map<String, Long> nextId = new HashMap<>();
    /** Non-resource sections of the catalogue (promotions, holidays). */
    JsonObject extras = new JsonObject();

    Store() {
        for (Schema.Kind k : Schema.kinds()) {
            byType.put(k.type, new LinkedHashMap<>());
        }
    }

    static JsonObject linkage(String type, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("id", id);
        return o;
    }

    static String now() {
        return format(Instant.now());
    }

    static String format(Instant t) {
        return WIRE.format(LocalDateTime.ofInstant(t, ZoneOffset.UTC));
    }

    /** Lenient ISO-8601: with or without fraction and zone, or a bare date (read as UTC). Null if not a date. */
    static Instant parseTime(String s) {
        if (s == null) {
            return null;
        }
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (DateTimeParseException ignored) {
            // try the zone-less forms
        }
        try {
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
            // try a bare date
        }
        try {
            return LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    Res get(String type, String id) {
        Map<String, Res> m = byType.get(type);
        return m == null || id == null ? null : m.get(id);
    }

    Res get(JsonElement linkage) {
        if (linkage == null || !linkage.isJsonObject()) {
            return null;
        }
        JsonObject o = linkage.getAsJsonObject();
        return get(o.get("type").getAsString(), o.get("id").getAsString());
    }

    /** Live (not removed) resources of a type, in creation order. */
    List<Res> all(String type) {
        List<Res> out = new ArrayList<>();
        for (Res r : byType.get(type).values()) {
            if (!r.removed()) {
                out.add(r);
            }
        }
        return out;
    }

    /** Live resources of the given types whose to-one relationship "key" points at parent. */
    List<Res> children(Res parent, String key, String... types) {
        List<Res> out = new ArrayList<>();
        for (String t : types) {
            for (Res r : all(t)) {
                if (parent.id.equals(r.ref(key)) && parent.type.equals(r.refType(key))) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** Stores a new resource with a fresh id (unless given) and its bookkeeping attributes. */
    Res create(String type, String id, String owner) {
        if (id == null) {
            id = String.valueOf(nextId.getOrDefault(type, 1L));
        }
        try {
            nextId.put(type, Math.max(nextId.getOrDefault(type, 1L), Long.parseLong(id) + 1));
        } catch (NumberFormatException ignored) {
            // non-numeric ids (app-configs/default) leave the counter alone
        }
        Res r = new Res(type, id);
        r.owner = owner;
        String t = now();
        r.attrs.addProperty("created_at", t);
        r.attrs.addProperty("updated_at", t);
        r.attrs.addProperty("removed", false);
        r.attrs.addProperty("active", true);
        byType.get(type).put(id, r);
        return r;
    }

    static void touch(Res r) {
        r.attrs.addProperty("updated_at", now());
    }

    /** Current linkage of a relationship, computing derived ones from the child side. */
    JsonElement relationship(Res r, Schema.Rel rel) {
        if (!rel.derived()) {
            return r.rels.get(rel.name);
        }
        List<Res> kids = children(r, rel.backKey, rel.children);
        if (!rel.many) {
            return kids.isEmpty() ? null : linkage(kids.get(0).type, kids.get(0).id);
        }
        JsonArray arr = new JsonArray();
        for (Res k : kids) {
            arr.add(linkage(k.type, k.id));
        }
        return arr;
    }

    /** Full JSON:API representation: allow-listed non-null attributes, linkage, no null to-one. */
    JsonObject toJson(Res r) {
        Schema.Kind kind = Schema.kind(r.type);
        JsonObject attrs = new JsonObject();
        for (Map.Entry<String, JsonElement> e : r.attrs.entrySet()) {
            boolean bookkeeping = e.getKey().equals("created_at") || e.getKey().equals("updated_at")
                    || e.getKey().equals("removed") || e.getKey().equals("active") || e.getKey().equals("client_id");
            if ((bookkeeping || kind.attrs.contains(e.getKey())) && !e.getValue().isJsonNull()) {
                attrs.add(e.getKey(), e.getValue());
            }
        }
        JsonObject rels = new JsonObject();
        for (Schema.Rel rel : kind.rels.values()) {
            JsonElement link = relationship(r, rel);
            if (link == null && rel.many) {
                link = new JsonArray();
            }
            if (link != null) {
                JsonObject data = new JsonObject();
                data.add("data", link);
                rels.add(rel.name, data);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("type", r.type);
        o.addProperty("id", r.id);
        o.add("attributes", attrs);
        o.add("relationships", rels);
        return o;
    }

    /** A document with the given data (one resource or a list) and the resources the include paths reach. */
    JsonObject document(List<Res> data, boolean single, String include) {
        Map<String, Res> included = new LinkedHashMap<>();
        if (include != null && !include.isEmpty()) {
            for (String path : include.split(",")) {
                List<Res> level = data;
                for (String step : path.trim().split("\\.")) {
                    List<Res> next = new ArrayList<>();
                    for (Res r : level) {
                        Schema.Rel rel = Schema.kind(r.type).rels.get(step);
                        JsonElement link = rel == null ? null : relationship(r, rel);
                        if (link == null) {
                            continue;
                        }
                        for (JsonElement one : link.isJsonArray() ? link.getAsJsonArray() : single(link)) {
                            Res target = get(one);
                            if (target != null && !target.removed()) {
                                next.add(target);
                                included.putIfAbsent(target.type + "|" + target.id, target);
                            }
                        }
                    }
                    level = next;
                }
            }
        }
        for (Res r : data) {
            included.remove(r.type + "|" + r.id);
        }
        JsonObject doc = new JsonObject();
        if (single) {
            doc.add("data", data.isEmpty() ? JsonNull.INSTANCE : toJson(data.get(0)));
        } else {
            JsonArray arr = new JsonArray();
            for (Res r : data) {
                arr.add(toJson(r));
            }
            doc.add("data", arr);
        }
        JsonArray inc = new JsonArray();
        for (Res r : included.values()) {
            inc.add(toJson(r));
        }
        doc.add("included", inc);
        return doc;
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    /**
     * Loads catalogue.json: "resources" maps each type to entries whose keys are attribute or
     * relationship wire names (a relationship value is an id, a list of ids, or "type:id" for
     * polymorphic ones). Strings starting with "/images/" become URLs on this server.
     */
    void loadCatalogue(Path file, String baseUrl) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("\"/images/", "\"" + baseUrl + "/images/");
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        JsonObject resources = root.remove("resources").getAsJsonObject();
        extras = root;
        for (Map.Entry<String, JsonElement> typeEntry : resources.entrySet()) {
            Schema.Kind kind = Schema.kind(typeEntry.getKey());
            if (kind == null) {
                throw new IOException("catalogue names an unknown type: " + typeEntry.getKey());
            }
            for (JsonElement item : typeEntry.getValue().getAsJsonArray()) {
                JsonObject o = item.getAsJsonObject();
                Res r = create(kind.type, o.get("id").getAsString(), null);
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    Schema.Rel rel = kind.rels.get(e.getKey());
                    if (rel != null) {
                        r.rels.put(rel.name, catalogueLink(rel, e.getValue()));
                    } else if (kind.attrs.contains(e.getKey())) {
                        r.attrs.add(e.getKey(), e.getValue());
                    }
                }
            }
        }
    }

    private static JsonElement catalogueLink(Schema.Rel rel, JsonElement v) {
        if (v.isJsonArray()) {
            JsonArray arr = new JsonArray();
            for (JsonElement one : v.getAsJsonArray()) {
                arr.add(catalogueLink(rel, one));
            }
            return arr;
        }
        String s = v.getAsString();
        int colon = s.indexOf(':');
        return colon > 0 ? linkage(s.substring(0, colon), s.substring(colon + 1)) : linkage(rel.target, s);
    }
}
