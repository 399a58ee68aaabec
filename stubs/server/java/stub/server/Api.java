// Replacement server standing in for the app's backend, written from the app's callers: the main JSON:API under /api/.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.server.Store.Res;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** List, get, create, update, delete and actions on every type of {@link Schema}. */
final class Api {
    /** A status code and a JSON body (null for no body). */
    static final class Reply {
        final int status;
        final JsonObject body;

        Reply(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Store store;
    private final Shop shop;

    Api(Store store, Shop shop) {
        this.store = store;
        this.shop = shop;
    }

    static Reply error(int status, String title, String detail) {
        JsonObject e = new JsonObject();
        e.addProperty("status", String.valueOf(status));
        e.addProperty("title", title);
        e.addProperty("detail", detail);
        JsonArray errors = new JsonArray();
        errors.add(e);
        JsonObject doc = new JsonObject();
        doc.add("errors", errors);
        doc.addProperty("message", detail);
        return new Reply(status, doc);
    }

    /** segs: the path below /api/; account: the token's account id or null. */
    Reply handle(String method, List<String> segs, Map<String, String> query, String account, JsonObject body) {
        Schema.Kind kind = segs.isEmpty() ? null : Schema.kind(segs.get(0));
        if (kind == null || segs.size() > 3) {
            return error(404, "Not found", "No such resource type.");
        }
        boolean needsAccount = kind.owned() || kind.access == Schema.Access.ACCOUNT;
        if (needsAccount && account == null) {
            return error(401, "Unauthorized", "Please log in.");
        }
        String include = query.get("include");
        Reply reply;
        if (method.equals("GET") && segs.size() == 1) {
            reply = list(kind, query, account, include);
        } else if (method.equals("GET") && segs.size() == 2) {
            Res r = visible(kind, segs.get(1), account);
            reply = r == null ? notFound() : document(r, include, account, 200);
        } else if (method.equals("POST") && segs.size() == 1) {
            reply = create(kind, body, account, include);
        } else if ((method.equals("PATCH") || method.equals("PUT")) && segs.size() == 2) {
            reply = update(kind, segs.get(1), body, account, include);
        } else if (method.equals("DELETE") && segs.size() == 2) {
            reply = delete(kind, segs.get(1), account);
        } else if (method.equals("POST") && segs.size() == 3) {
            Res r = visible(kind, segs.get(1), account);
            JsonObject result = r == null || r.removed() ? null : shop.action(r, segs.get(2), actionBody(body), account);
            reply = result == null ? notFound() : new Reply(200, result);
        } else {
            reply = error(405, "Method not allowed", method + " is not served here.");
        }
        return reply;
    }

    private static Reply notFound() {
        return error(404, "Not found", "No such resource.");
    }

    private Reply document(Res r, String include, String account, int status) {
        shop.refresh(account);
        return new Reply(status, store.document(Collections.singletonList(r), true, include));
    }

    /** The resource if this caller may see it. */
    private Res visible(Schema.Kind kind, String id, String account) {
        Res r = store.get(kind.type, id);
        if (r == null) {
            return null;
        }
        if (kind.owned() && !Objects.equals(r.owner, account)) {
            return null;
        }
        if (kind.access == Schema.Access.ACCOUNT && !r.id.equals(account)) {
            return null;
        }
        return r;
    }

    private Reply list(Schema.Kind kind, Map<String, String> query, String account, String include) {
        shop.refresh(account);
        List<Res> out = new ArrayList<>();
        for (Res r : store.all(kind.type)) {
            if (visible(kind, r.id, account) != null && matches(r, query)) {
                out.add(r);
            }
        }
        return new Reply(200, store.document(out, false, include));
    }

    /** filter[f]=v (equality), filter[f__ne|__gt|__gte|__lt|__lte]=v, and filter[categories]=id on fronts. */
    private boolean matches(Res r, Map<String, String> query) {
        for (Map.Entry<String, String> q : query.entrySet()) {
            String key = q.getKey();
            if (!key.startsWith("filter[") || !key.endsWith("]")) {
                continue;
            }
            String field = key.substring(7, key.length() - 1);
            String wanted = "null".equals(q.getValue()) ? null : q.getValue();
            String categoryType = Schema.categoryOf(r.type);
            if (field.equals("categories") && categoryType != null) {
                Res category = store.get(categoryType, wanted);
                JsonElement designs = category == null ? null : category.rels.get("designs");
                if (designs == null || !designs.getAsJsonArray().contains(Store.linkage(r.type, r.id))) {
                    return false;
                }
                continue;
            }
            String op = "eq";
            int cut = field.lastIndexOf("__");
            if (cut > 0) {
                op = field.substring(cut + 2);
                field = field.substring(0, cut);
            }
            String actual = value(r, field);
            boolean ok;
            switch (op) {
                case "ne":
                    ok = !Objects.equals(actual, wanted);
                    break;
                case "gt":
                case "gte":
                case "lt":
                case "lte":
                    if (actual == null || wanted == null) {
                        ok = false;
                    } else {
                        int c = compare(actual, wanted);
                        ok = op.equals("gt") ? c > 0 : op.equals("gte") ? c >= 0 : op.equals("lt") ? c < 0 : c <= 0;
                    }
                    break;
                default:
                    ok = Objects.equals(actual, wanted);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private String value(Res r, String field) {
        if (field.equals("id")) {
            return r.id;
        }
        Schema.Rel rel = Schema.kind(r.type).rels.get(field);
        if (rel != null) {
            JsonElement link = store.relationship(r, rel);
            return link != null && link.isJsonObject() ? link.getAsJsonObject().get("id").getAsString() : null;
        }
        return r.str(field);
    }

    private static int compare(String a, String b) {
        Instant ta = Store.parseTime(a);
        Instant tb = Store.parseTime(b);
        if (ta != null && tb != null) {
            return ta.compareTo(tb);
        }
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static boolean clientWritable(Schema.Kind kind) {
        return kind.access == Schema.Access.OWNED || kind.access == Schema.Access.DEVICE;
    }

    private Reply create(Schema.Kind kind, JsonObject body, String account, String include) {
        if (!clientWritable(kind)) {
            return error(403, "Forbidden", "This resource cannot be created.");
        }
        JsonObject data = data(body);
        if (data == null) {
            return error(400, "Bad request", "A JSON:API document with data is required.");
        }
        Res r = store.create(kind.type, null, kind.owned() ? account : null);
        String clientId = clientId(data);
        if (clientId != null) {
            r.attrs.addProperty("client_id", clientId);
        }
        write(kind, r, data);
        if (kind.rels.containsKey("account")) {
            r.link("account", store.get("accounts", account));
        }
        shop.created(r);
        return document(r, include, account, 201);
    }

    private Reply update(Schema.Kind kind, String id, JsonObject body, String account, String include) {
        if (!clientWritable(kind)) {
            return error(403, "Forbidden", "This resource cannot be changed.");
        }
        Res r = kind.owned() ? visible(kind, id, account) : store.get(kind.type, id);
        if (r == null || r.removed()) {
            return notFound();
        }
        JsonObject data = data(body);
        if (data == null) {
            return error(400, "Bad request", "A JSON:API document with data is required.");
        }
        write(kind, r, data);
        Store.touch(r);
        return document(r, include, account, 200);
    }

    private Reply delete(Schema.Kind kind, String id, String account) {
        if (!clientWritable(kind)) {
            return error(403, "Forbidden", "This resource cannot be deleted.");
        }
        Res r = kind.owned() ? visible(kind, id, account) : store.get(kind.type, id);
        if (r == null) {
            return notFound();
        }
        r.attrs.addProperty("removed", true);
        Store.touch(r);
        return new Reply(204, null);
    }

    private static JsonObject data(JsonObject body) {
        return body != null && body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : null;
    }

    private static String clientId(JsonObject data) {
        for (JsonObject o : new JsonObject[] {data, data.has("attributes") ? data.getAsJsonObject("attributes") : new JsonObject()}) {
            JsonElement e = o.get("client_id");
            if (e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty() && !e.getAsString().equalsIgnoreCase("null")) {
                return e.getAsString();
            }
        }
        return null;
    }

    /** Merges the client-writable attributes and the stored relationships that were sent. */
    private static void write(Schema.Kind kind, Res r, JsonObject data) {
        if (data.has("attributes") && data.get("attributes").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("attributes").entrySet()) {
                if (kind.attrs.contains(e.getKey()) && !kind.serverOwned.contains(e.getKey())) {
                    if (e.getValue().isJsonNull()) {
                        r.attrs.remove(e.getKey());
                    } else {
                        r.attrs.add(e.getKey(), e.getValue());
                    }
                }
            }
        }
        if (!data.has("relationships") || !data.get("relationships").isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("relationships").entrySet()) {
            Schema.Rel rel = kind.rels.get(e.getKey());
            if (rel == null || rel.derived() || rel.name.equals("account") || !e.getValue().isJsonObject()) {
                continue;
            }
            JsonElement link = e.getValue().getAsJsonObject().get("data");
            if (link == null || link.isJsonNull()) {
                r.rels.remove(rel.name);
            } else if (link.isJsonArray()) {
                JsonArray arr = new JsonArray();
                Set<String> seen = new HashSet<>();
                for (JsonElement one : link.getAsJsonArray()) {
                    JsonObject l = linkageOf(rel, one);
                    if (l != null && seen.add(l.toString())) {
                        arr.add(l);
                    }
                }
                r.rels.put(rel.name, arr);
            } else {
                JsonObject l = linkageOf(rel, link);
                if (l != null) {
                    r.rels.put(rel.name, l);
                }
            }
        }
    }

    /** A sent linkage as {type,id}; null when the related resource has no server id yet. */
    private static JsonObject linkageOf(Schema.Rel rel, JsonElement e) {
        if (!e.isJsonObject()) {
            return null;
        }
        JsonObject o = e.getAsJsonObject();
        JsonElement id = o.get("id");
        if (id == null || id.isJsonNull() || id.getAsString().isEmpty()) {
            return null;
        }
        String type = o.has("type") && Schema.kind(o.get("type").getAsString()) != null ? o.get("type").getAsString() : rel.target;
        return "*".equals(type) ? null : Store.linkage(type, id.getAsString());
    }

    /** Action bodies arrive as plain JSON; a JSON:API-shaped or wrapped body is unwrapped. */
    private static JsonObject actionBody(JsonObject body) {
        if (body == null) {
            return new JsonObject();
        }
        JsonObject data = data(body);
        if (data != null && data.has("attributes") && data.get("attributes").isJsonObject()) {
            return data.getAsJsonObject("attributes");
        }
        if (body.has("nameValuePairs") && body.get("nameValuePairs").isJsonObject()) {
            return body.getAsJsonObject("nameValuePairs");
        }
        return body;
    }
}
