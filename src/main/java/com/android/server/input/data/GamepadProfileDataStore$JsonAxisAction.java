/*
 * Turns an axis_action JSON object into an AxisAction, using Default whenever the object is
 * absent, its type is unknown or its target cannot be used; type 3 is EmitAxis, 2 is None, and 1
 * or a missing type is Default.
 */
package com.android.server.input.data;

import android.annotation.Nullable;
import android.hardware.input.GamepadProfile.AxisAction;
import android.util.Slog;

import org.json.JSONObject;

abstract class GamepadProfileDataStore$JsonAxisAction {

    static AxisAction fromJson(@Nullable JSONObject json) {
        if (json == null) {
            return new AxisAction.Default();
        }
        final int type = json.optInt("type", 1);
        switch (type) {
            case 3: {
                // A missing target_axis becomes -1 and is left for sanitize to accept or reject; a
                // null from sanitize means the target is unsupported.
                final int targetAxis = json.optInt("target_axis", -1);
                final AxisAction.EmitAxis candidate = AxisAction.EmitAxis.newUnchecked(targetAxis)
                        .sanitize();
                if (candidate == null) {
                    Slog.w("GamepadProfileDataStore",
                            "Unsupported targetAxis " + targetAxis + " in EmitAxis;"
                                    + " falling back to Default");
                    return new AxisAction.Default();
                }
                return candidate;
            }
            case 2:
                return new AxisAction.None();
            case 1:
                return new AxisAction.Default();
            default:
                Slog.w("GamepadProfileDataStore",
                        "Unknown AxisAction type " + type + "; falling back to Default");
                return new AxisAction.Default();
        }
    }
}
