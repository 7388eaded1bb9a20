/*
 * Parses the axis_configs array into AxisConfig objects, one per axis, each passed through
 * sanitize before it is kept. An unknown action type inside an entry degrades to Default rather
 * than dropping the entry.
 */
package com.android.server.input.data;

import android.annotation.NonNull;
import android.annotation.Nullable;
import android.hardware.input.GamepadProfile.AxisConfig;
import android.util.ArrayMap;
import android.util.Slog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class GamepadProfileDataStore$JsonAxisConfig {

    // Later entries for the same axis replace earlier ones; invalid entries are skipped.
    static List<AxisConfig> fromJson(@Nullable JSONArray json) {
        if (json == null) {
            return Collections.emptyList();
        }
        final Map<Integer, AxisConfig> axisConfigsByAxis = new ArrayMap<>(json.length());
        for (int i = 0; i < json.length(); i++) {
            // Elements that are not JSON objects, such as numbers or nested arrays, yield null
            // here and are skipped.
            final JSONObject axisConfigJson = json.optJSONObject(i);
            if (axisConfigJson == null) {
                continue;
            }
            final AxisConfig axisConfig = fromJson(axisConfigJson);
            if (axisConfig == null) {
                continue;
            }
            axisConfigsByAxis.put(axisConfig.getAxis(), axisConfig);
        }
        // ArrayMap iterates in its own key-hash order, so the result does not follow the input
        // order.
        return List.copyOf(axisConfigsByAxis.values());
    }

    static AxisConfig fromJson(@NonNull JSONObject json) {
        // Absent fields take defaults: an entry giving only an axis gets the Default action,
        // sensitivity 1.0, inner deadzone 0.0 and no inversion, while a missing axis becomes -1
        // for sanitize to judge.
        final int axis = json.optInt("axis", -1);
        final AxisConfig candidate = AxisConfig.Builder.newUnchecked(axis)
                .setAxisAction(
                        GamepadProfileDataStore$JsonAxisAction.fromJson(json.optJSONObject(
                                "axis_action")))
                .setSensitivity((float) json.optDouble("sensitivity", 1.0))
                .setInnerDeadzone((float) json.optDouble("inner_deadzone", 0.0))
                .setInverted(json.optBoolean("inverted", false))
                .build()
                .sanitize();
        // The null is still returned after logging, and the array overload treats it as a skip.
        if (candidate == null) {
            Slog.w("GamepadProfileDataStore", "Skipping AxisConfig with missing or invalid"
                    + " axis: " + axis);
        }
        return candidate;
    }
}
