// Stand-in for the old Google Places API (play-services-places, not served by any registry): the autocomplete screen, the typed text looked up with the Places web service (setting feltcards.places.url).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Each change of the text asks the autocomplete service for the matching places, in order; tapping
 * one returns RESULT_OK with its id. A failed lookup returns RESULT_ERROR with its message; Back cancels.
 */
public class PlaceAutocompleteActivity extends Activity {

    private final List<String> ids = new ArrayList<>();
    private final ExecutorService lookups = Executors.newSingleThreadExecutor();
    private final OkHttpClient client = new OkHttpClient();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText query = new EditText(this);
        query.setHint("Search");
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                lookUp(s.toString());
            }
        });

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Only the place id goes back in the result, whereas the Places activity returns the
            // whole place, with its name, address and coordinates.
            setResult(RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE_ID, ids.get(position)));
            finish();
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(query, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        lookups.shutdownNow();
        super.onDestroy();
    }

    private void lookUp(String text) {
        lookups.execute(() -> {
            try {
                HttpUrl url = HttpUrl.parse(System.getProperty("feltcards.places.url", "https://maps.googleapis.com/maps/api/place")
                        + "/autocomplete/json").newBuilder()
                        .addQueryParameter("input", text)
                        .addQueryParameter("key", getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                                .metaData.getString("com.google.android.geo.API_KEY"))
                        .build();
                List<String> foundIds = new ArrayList<>();
                List<String> descriptions = new ArrayList<>();
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    for (JsonElement e : JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonArray("predictions")) {
                        JsonObject prediction = e.getAsJsonObject();
                        foundIds.add(prediction.get("place_id").getAsString());
                        descriptions.add(prediction.get("description").getAsString());
                    }
                }
                runOnUiThread(() -> {
                    ids.clear();
                    ids.addAll(foundIds);
                    adapter.clear();
                    adapter.addAll(descriptions);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setResult(PlaceAutocomplete.RESULT_ERROR, new Intent().putExtra(PlaceAutocomplete.EXTRA_STATUS_MESSAGE, e.getMessage()));
                    finish();
                });
            }
        });
    }
}
