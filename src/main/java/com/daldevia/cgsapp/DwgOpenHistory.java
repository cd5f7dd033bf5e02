package com.daldevia.cgsapp;

import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Drawings that opened successfully, newest first, one entry per sha256. */
final class DwgOpenHistory {
    private static final String KEY = "drawing_open_history";
    private static final int LIMIT = 50;

    private DwgOpenHistory() {
    }

    /** Entries hold title, path (the private copy), sha256, bytes and opened_at. */
    static JSONArray read(SharedPreferences preferences) {
        try {
            return new JSONArray(preferences.getString(KEY, "[]"));
        } catch (JSONException error) {
            return new JSONArray();
        }
    }

    /** A drawing opened again replaces its older entry, so the newest time wins. */
    static void record(SharedPreferences preferences, String title, File copy, String sha256) {
        JSONArray entries = new JSONArray();
        try {
            entries.put(new JSONObject().put("title", title).put("path", copy.getPath())
                    .put("sha256", sha256).put("bytes", copy.length())
                    .put("opened_at", System.currentTimeMillis()));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        JSONArray previous = read(preferences);
        for (int index = 0; index < previous.length() && entries.length() < LIMIT; index++) {
            JSONObject entry = previous.optJSONObject(index);
            if (entry != null && !sha256.equals(entry.optString("sha256"))) entries.put(entry);
        }
        preferences.edit().putString(KEY, entries.toString()).apply();
    }

    static void clear(SharedPreferences preferences) {
        preferences.edit().remove(KEY).apply();
    }
}
