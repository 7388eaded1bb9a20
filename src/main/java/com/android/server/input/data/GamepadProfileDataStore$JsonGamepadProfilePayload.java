/*
 * Decodes a stored payload string into a GamepadProfilePayload, degrading bad data instead of
 * failing: a null string, text that is not a JSON object, or missing arrays yield empty config
 * lists, while the button and axis parsers drop or default individual bad entries.
 */
package com.android.server.input.data;

import android.annotation.Nullable;
import android.util.Slog;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

abstract class GamepadProfileDataStore$JsonGamepadProfilePayload {
    // A null or malformed payload falls back to an empty config.
    static GamepadProfileDataStore$GamepadProfilePayload fromJsonString(
            @Nullable String jsonString) {
        if (jsonString == null) {
            Slog.w("GamepadProfileDataStore", "GamepadProfile payload is null; falling back"
                    + " to empty config");
            return new GamepadProfileDataStore$GamepadProfilePayload(Collections.emptyList(),
                    Collections.emptyList());
        }

        try {
            // new JSONObject rejects text whose top level is not an object, such as "[]", with a
            // JSONException, which lands in the fallback below.
            return fromJson(new JSONObject(jsonString));
        } catch (JSONException e) {
            Slog.e("GamepadProfileDataStore", "Failed to deserialize GamepadProfile payload;"
                    + " falling back to empty config", e);
            return new GamepadProfileDataStore$GamepadProfilePayload(Collections.emptyList(),
                    Collections.emptyList());
        }
    }

    static GamepadProfileDataStore$GamepadProfilePayload fromJson(@Nullable JSONObject json) {
        if (json == null) {
            return new GamepadProfileDataStore$GamepadProfilePayload(Collections.emptyList(),
                    Collections.emptyList());
        }
        // optJSONArray yields null for an absent or non-array key, and each parser turns that into
        // an empty list.
        return new GamepadProfileDataStore$GamepadProfilePayload(
                GamepadProfileDataStore$JsonButtonConfig.fromJson(json.optJSONArray(
                        "button_configs")),
                GamepadProfileDataStore$JsonAxisConfig.fromJson(json.optJSONArray(
                        "axis_configs")));
    }
}
