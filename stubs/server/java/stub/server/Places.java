// Replacement server standing in for the Places web service the app calls (autocomplete and place details), over places.json.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/**
 * autocomplete/json?input=... lists the places whose description holds every typed word;
 * details/json?placeid=... gives that place's address components.
 */
final class Places {
    private final JsonArray places;

    Places(Path file) throws IOException {
        places = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    Api.Reply handle(String service, Map<String, String> query) {
        JsonObject doc = new JsonObject();
        if (service.equals("autocomplete/json")) {
            String input = query.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
            JsonArray predictions = new JsonArray();
            for (JsonElement e : places) {
                String description = e.getAsJsonObject().get("description").getAsString();
                // Blank input gives ZERO_RESULTS here, and no key is checked; Google's service
                // answers a missing input with INVALID_REQUEST and a missing key with
                // REQUEST_DENIED.
                if (!input.isEmpty() && holdsAll(description.toLowerCase(Locale.ROOT), input.split("[\\s,]+"))) {
                    JsonObject prediction = new JsonObject();
                    prediction.add("place_id", e.getAsJsonObject().get("place_id"));
                    prediction.addProperty("description", description);
                    predictions.add(prediction);
                }
            }
            doc.add("predictions", predictions);
            doc.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        } else if (service.equals("details/json")) {
            doc.addProperty("status", "NOT_FOUND");
            for (JsonElement e : places) {
                if (e.getAsJsonObject().get("place_id").getAsString().equals(query.get("placeid"))) {
                    JsonObject result = new JsonObject();
                    // Only address_components is returned, where Google's details result carries
                    // many more fields.
                    result.add("address_components", e.getAsJsonObject().get("address_components").deepCopy());
                    doc.add("result", result);
                    doc.addProperty("status", "OK");
                }
            }
        } else {
            return Api.error(404, "Not found", "No such Places service.");
        }
        return new Api.Reply(200, doc);
    }

    private static boolean holdsAll(String text, String[] words) {
        for (String word : words) {
            if (!word.isEmpty() && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
