/*
 * Parses the button_configs array into ButtonConfig objects, keeping the last valid entry for each
 * button. Each entry takes a button action and, optionally, an axis action that is accepted only
 * when it resolves to EmitAxis.
 */
package com.android.server.input.data;

import android.annotation.NonNull;
import android.annotation.Nullable;
import android.hardware.input.GamepadProfile.AxisAction;
import android.hardware.input.GamepadProfile.AxisAction.EmitAxis;
import android.hardware.input.GamepadProfile.ButtonConfig;
import android.util.ArrayMap;
import android.util.Slog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class GamepadProfileDataStore$JsonButtonConfig {

    // Later entries for the same button replace earlier ones; invalid entries are skipped.
    static List<ButtonConfig> fromJson(@Nullable JSONArray json) {
        if (json == null) {
            return Collections.emptyList();
        }
        final Map<Integer, ButtonConfig> buttonConfigsByButton = new ArrayMap<>(json.length());
        for (int i = 0; i < json.length(); i++) {
            final JSONObject buttonConfigJson = json.optJSONObject(i);
            if (buttonConfigJson == null) {
                continue;
            }
            final ButtonConfig buttonConfig = fromJson(buttonConfigJson);
            if (buttonConfig == null) {
                continue;
            }
            buttonConfigsByButton.put(buttonConfig.getButton(), buttonConfig);
        }
        return List.copyOf(buttonConfigsByButton.values());
    }

    static ButtonConfig fromJson(@NonNull JSONObject json) {
        // A missing button becomes 0, which sanitize then accepts or rejects like any other value.
        final int buttonToConfig = json.optInt("button", 0);
        final ButtonConfig.Builder builder = ButtonConfig.Builder.newUnchecked(buttonToConfig)
                .setButtonAction(GamepadProfileDataStore$JsonButtonAction.fromJson(
                        json.optJSONObject("button_action")));

        final JSONObject axisActionJson = json.optJSONObject("axis_action");
        // With no axis_action key, setAxisAction is not called and nothing is logged.
        if (axisActionJson != null) {
            AxisAction action = GamepadProfileDataStore$JsonAxisAction.fromJson(axisActionJson);
            // None and Default are dropped here, and so is an EmitAxis whose target sanitize
            // rejected, because JsonAxisAction has already turned it into Default.
            if (action instanceof EmitAxis) {
                builder.setAxisAction((EmitAxis) action);
            } else {
                Slog.w("GamepadProfileDataStore", "Ignoring unsupported button AxisAction:"
                        + " " + action);
            }
        }

        // sanitize sees the whole built config, button and actions together, and a null result
        // goes back to the caller after logging.
        final ButtonConfig candidate = builder.build().sanitize();
        if (candidate == null) {
            Slog.w("GamepadProfileDataStore", "Skipping ButtonConfig with missing or invalid"
                    + " button: " + buttonToConfig);
        }
        return candidate;
    }
}
