/*
 * Remembers, per task, which passed or failed result markers the user has hidden, storing the set
 * as JSON in SharedPreferences and tying it to a scope built from the task id, the scene id and a
 * 64-hex-digit source hash. clear records the keys of every eligible marker now in the workspace.
 * hiddenKeys reads that set back only while the stored scope still matches, and hasVisibleMarks
 * checks the workspace's eligible markers against it. The last scope and its parsed set are cached
 * in fields, so a repeat lookup for the same scope skips preferences; nothing here is
 * synchronized.
 */
package com.daldevia.cgsapp;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InspectionMarkerVisibility {
    /**
     * The stored entry's name is this prefix plus the task id, so there is one entry per task, and
     * a new scene or source for the same task overwrites it.
     */
    private static final String PREFIX = "inspection_hidden_result_markers_v1.";
    private final SharedPreferences preferences;
    /**
     * Starts empty, and empty scopes return before the cache is checked, so the cache only ever
     * answers for a real scope.
     */
    private String cachedScope = "";
    private Set<String> cachedKeys = Collections.emptySet();

    InspectionMarkerVisibility(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Encodes a marker's identity as a JSON array string, e.g. ("t1", 5, 2, "h") gives
     * ["t1",5,2,"h"]; returns null when a string is missing or empty or either number is zero or
     * negative.
     */
    static String key(String taskId, long eventId, long sequence, String source) {
        if (taskId == null || taskId.isEmpty() || source == null
                || source.isEmpty() || eventId <= 0 || sequence <= 0) return null;
        return new JSONArray().put(taskId).put(eventId)
                .put(sequence).put(source).toString();
    }

    Set<String> hiddenKeys(JSONObject workspace) {
        String scope = scope(workspace);
        if (scope.isEmpty()) return Collections.emptySet();
        // A cache hit is returned without rereading preferences.
        if (scope.equals(cachedScope)) return cachedKeys;
        Set<String> parsed = new HashSet<>();
        try {
            JSONObject stored = new JSONObject(preferences.getString(
                    PREFIX + workspace.optString("task_id"), "{}"));
            // The stored object keeps its own task, scene and source fields, so its scope can be
            // recomputed; if the source hash has changed, the set stays empty.
            if (scope.equals(scope(stored))) {
                JSONArray values = stored.optJSONArray("hidden");
                if (values != null) {
                    for (int index = 0; index < values.length(); index++) {
                        Object raw = values.opt(index);
                        if (!(raw instanceof String)) continue;
                        String value = (String) raw;
                        JSONArray tuple = new JSONArray(value);
                        // Each stored entry is rebuilt through key and must match the original
                        // string exactly, so entries with non-positive ids, wrong types or other
                        // formatting are skipped.
                        if (tuple.length() == 4 && tuple.opt(0) instanceof String
                                && tuple.opt(3) instanceof String
                                && value.equals(key(tuple.optString(0),
                                tuple.optLong(1), tuple.optLong(2), tuple.optString(3)))) parsed.add(value);
                    }
                }
            }
        } catch (JSONException | ClassCastException ignored) {
            // One unparsable entry discards the whole set rather than keeping a partial one.
            parsed.clear();
        }
        // Failed or empty results are cached too, so a bad stored entry is not parsed again for
        // this scope.
        cachedScope = scope;
        cachedKeys = Collections.unmodifiableSet(parsed);
        return cachedKeys;
    }

    boolean clear(JSONObject workspace) {
        String scope = scope(workspace);
        if (scope.isEmpty()) return false;
        Set<String> captured = new HashSet<>();
        JSONArray marks = workspace.optJSONArray("result_markers");
        if (marks != null) {
            for (int index = 0; index < marks.length(); index++) {
                String key = markerKey(workspace, marks.optJSONObject(index));
                if (key != null) captured.add(key);
            }
        }
        // If the stored set already equals the current markers, nothing is written and the call
        // counts as success.
        if (captured.equals(hiddenKeys(workspace))) return true;
        try {
            JSONArray values = new JSONArray();
            for (String value : captured) values.put(value);
            JSONObject stored = new JSONObject()
                    .put("task_id", workspace.optString("task_id"))
                    .put("scene_id", workspace.optString("scene_id"))
                    .put("source_sha256", workspace.optString("source_sha256"))
                    .put("hidden", values);
            // commit writes synchronously; on failure, returns false and leaves the cache as it
            // was.
            if (!preferences.edit().putString(PREFIX + workspace.optString("task_id"),
                    stored.toString()).commit()) return false;
            // The cache is updated only after the write has succeeded, so it never gets ahead of
            // storage.
            cachedScope = scope;
            cachedKeys = Collections.unmodifiableSet(captured);
            return true;
        } catch (JSONException ignored) {
            return false;
        }
    }

    boolean hasVisibleMarks(JSONObject workspace) {
        Set<String> hidden = hiddenKeys(workspace);
        JSONArray marks = workspace == null ? null : workspace.optJSONArray("result_markers");
        if (marks == null) return false;
        for (int index = 0; index < marks.length(); index++) {
            JSONObject mark = marks.optJSONObject(index);
            if (!eligible(workspace, mark)) continue;
            String key = markerKey(workspace, mark);
            // An eligible marker that yields no valid key can never be recorded as hidden, so it
            // always counts as visible.
            if (key == null || !hidden.contains(key)) return true;
        }
        return false;
    }

    private static String markerKey(JSONObject workspace, JSONObject mark) {
        if (!eligible(workspace, mark)) return null;
        // The key uses result_task_id, while eligibility is checked against task_id.
        return key(mark.optString("result_task_id", ""),
                mark.optLong("event_id", 0), mark.optLong("sequence", 0),
                mark.optString("source_handle", ""));
    }

    /**
     * A marker qualifies only if it belongs to the workspace's task and its status is exactly
     * "passed" or "failed".
     */
    private static boolean eligible(JSONObject workspace, JSONObject mark) {
        return workspace != null && mark != null
                && workspace.optString("task_id").equals(mark.optString("task_id"))
                && ("passed".equals(mark.optString("status"))
                || "failed".equals(mark.optString("status")));
    }

    private static String scope(JSONObject workspace) {
        if (workspace == null) return "";
        String task = workspace.optString("task_id");
        String scene = workspace.optString("scene_id");
        String source = workspace.optString("source_sha256");
        // Any missing part gives "", e.g. a source hash of 63 characters or one containing a
        // non-hex character disables hiding entirely.
        return task.isEmpty() || scene.isEmpty() || !source.matches("[0-9a-fA-F]{64}")
                ? "" : new JSONArray().put(task).put(scene).put(source).toString();
    }
}
