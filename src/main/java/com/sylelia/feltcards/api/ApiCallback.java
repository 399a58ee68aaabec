package com.sylelia.feltcards.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Result of a request. The services call the dispatchers taking a Context, often from a
 * background thread; successOnThread runs right there, while success, failure and complete are
 * posted to the main thread, complete always last, whether the request succeeded or not.
 * Subclasses override the hooks they need; every hook does nothing by default.
 */
public class ApiCallback<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public void success(T data) {
    }

    /**
     * Runs on the thread that delivered the result, before success.
     */
    public void successOnThread(T data) {
    }

    public void failure(Throwable t) {
    }

    public void complete() {
    }

    public void success(Context context, T data) {
        successOnThread(data);
        MAIN.post(() -> {
            success(data);
            complete();
        });
    }

    public void failure(Context context) {
        failure(context, new Exception("The request failed"));
    }

    public void failure(Context context, Throwable t) {
        MAIN.post(() -> {
            failure(t);
            complete();
        });
    }

    /**
     * An unwanted answer becomes an Exception carrying the server's message: the first JSON:API
     * error's detail (or title), else a "message" or "error" field, else the body text, else the
     * HTTP status.
     */
    public void failure(Context context, Response<?> response) {
        failure(context, new Exception(message(response)));
    }

    public void complete(Context context) {
        MAIN.post(this::complete);
    }

    private static String message(Response<?> response) {
        String text = null;
        try {
            if (response.errorBody() != null) {
                text = response.errorBody().string();
            } else if (response.body() != null) {
                text = response.body().toString();
            }
        } catch (IOException ignored) {
        }
        if (text == null || text.trim().isEmpty()) {
            return response.code() + " " + response.message();
        }
        try {
            JSONObject json = new JSONObject(text);
            JSONArray errors = json.optJSONArray("errors");
            JSONObject error = errors != null ? errors.optJSONObject(0) : null;
            if (error != null) {
                return error.optString("detail", error.optString("title", text));
            }
            return json.optString("message", json.optString("error", text));
        } catch (JSONException e) {
            return text;
        }
    }
}
