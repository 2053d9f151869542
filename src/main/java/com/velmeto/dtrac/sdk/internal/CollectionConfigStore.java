/*
 * Persists one health-collection schedule as a JSON string under the key "schedule" in a private
 * SharedPreferences file. saveSchedule writes type storage keys from HealthTypeRegistry, sorted
 * origins, durations in milliseconds, and optional timestamps and issue as empty strings.
 * loadSchedule reverses this, validates the schema, type names and token, and returns null on any
 * failure. Both methods must agree on the key names and schema number 1.
 */
package com.velmeto.dtrac.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.velmeto.dtrac.sdk.health.HealthStatus;
import com.velmeto.dtrac.sdk.health.HealthType;
import com.velmeto.dtrac.sdk.healthcollection.HealthCollectionConfig;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CollectionConfigStore {
    public final SharedPreferences prefs;

    public CollectionConfigStore(Context context) {
        prefs = context.getSharedPreferences("dtrac.health.collection", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored schedule, or null when none is stored or the stored one cannot be read.
     */
    public final SavedHealthSchedule loadSchedule() {
        try {
            String raw = prefs.getString("schedule", null);
            if (raw == null) {
                return null;
            }
            JSONObject json = new JSONObject(raw);
            // A schema other than 1 throws and is caught below, so the stored data reads as no
            // schedule.
            if (json.getInt("schema") != 1) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            List<String> typeNames = parseStringList(json.getJSONArray("types"));
            // All names are checked before mapping so getValue below cannot fail. One unknown name
            // discards the whole schedule rather than only that type.
            for (String name : typeNames) {
                if (!HealthTypeRegistry.getTypesByName().containsKey(name)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }
            String token = json.getString("token");
            if (StringsKt.isBlank(token)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            List<HealthType<?>> types = new ArrayList<>(typeNames.size());
            for (String name : typeNames) {
                types.add(MapsKt.getValue(HealthTypeRegistry.getTypesByName(), name));
            }
            // Duplicate type names collapse into one entry here.
            Set<HealthType<?>> typeSet = CollectionsKt.toSet(types);
            // Milliseconds as written by saveSchedule; for example, 900000 becomes 15 minutes.
            Duration interval = Duration.ofMillis(json.getLong("interval"));
            Duration lookback = Duration.ofMillis(json.getLong("lookback"));
            Set<String> origins = CollectionsKt.toSet(parseStringList(json.getJSONArray("origins")));
            int maxRecords = json.getInt("records");
            int maxPages = json.getInt("pages");
            HealthCollectionConfig config = new HealthCollectionConfig(typeSet, interval, lookback, origins,
                    maxRecords, maxPages);
            // optString yields an empty string for a missing key, which is read as null, matching
            // saveSchedule writing empty strings for null values.
            String attempt = json.optString("attempt");
            Instant lastAttemptAt = attempt.length() > 0 ? Instant.parse(attempt) : null;
            String complete = json.optString("complete");
            Instant lastCompletedAt = complete.length() > 0 ? Instant.parse(complete) : null;
            String issue = json.optString("issue");
            // An issue name not in HealthStatus throws, and the whole load returns null.
            HealthStatus lastIssue = issue.length() > 0 ? HealthStatus.valueOf(issue) : null;
            return new SavedHealthSchedule(token, config, lastAttemptAt, lastCompletedAt, lastIssue);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Saves with commit, a synchronous write.
     */
    public final void saveSchedule(SavedHealthSchedule schedule) throws JSONException {
        saveSchedule(schedule, true);
    }

    /**
     * Stores the schedule, or removes it when null. With commit the write is synchronous and a
     * failed write throws; otherwise it is applied in the background.
     */
    public final void saveSchedule(SavedHealthSchedule schedule, boolean commit) throws JSONException {
        SharedPreferences.Editor editor = prefs.edit();
        if (schedule == null) {
            editor.remove("schedule");
        } else {
            JSONObject json = new JSONObject();
            json.put("schema", 1);
            json.put("token", schedule.getToken());
            LinkedHashMap<String, HealthType> selected = new LinkedHashMap<>();
            // Iterating the registry writes types in registry order under their storage keys.
            // Configured types missing from the registry are not written.
            for (Map.Entry<String, HealthType> entry : HealthTypeRegistry.getTypesByName().entrySet()) {
                if (schedule.getConfig().getTypes().contains(entry.getValue())) {
                    selected.put(entry.getKey(), entry.getValue());
                }
            }
            json.put("types", new JSONArray(CollectionsKt.toList(selected.keySet())));
            // Origins are sorted so the same set always serializes to the same JSON.
            json.put("origins", new JSONArray(CollectionsKt.sorted(schedule.getConfig().getOriginPackages())));
            json.put("interval", schedule.getConfig().getInterval().toMillis());
            json.put("lookback", schedule.getConfig().getLookback().toMillis());
            json.put("records", schedule.getConfig().getMaxRecordsPerType());
            json.put("pages", schedule.getConfig().getMaxPagesPerType());
            Instant lastAttemptAt = schedule.getAttemptedAt();
            json.put("attempt", lastAttemptAt != null ? lastAttemptAt.toString() : "");
            Instant lastCompletedAt = schedule.getCompletedAt();
            json.put("complete", lastCompletedAt != null ? lastCompletedAt.toString() : "");
            HealthStatus lastIssue = schedule.getIssue();
            json.put("issue", lastIssue != null ? lastIssue.name() : "");
            editor.putString("schedule", json.toString());
        }
        if (commit) {
            // commit returns false when the write fails, which is turned into an exception.
            if (editor.commit()) {
                return;
            }
            throw new IllegalStateException("Could not persist collection configuration");
        }
        editor.apply();
    }

    /**
     * Reads the elements in index order. An unreadable element throws JSONException, which
     * loadSchedule turns into a null result.
     */
    public final List<String> parseStringList(JSONArray array) throws JSONException {
        List<String> values = new ArrayList<>(Math.max(array.length(), 0));
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }
}
