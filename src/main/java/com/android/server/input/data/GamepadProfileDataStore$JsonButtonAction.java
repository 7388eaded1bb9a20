/*
 * Turns a button_action JSON object into a ButtonAction, where type 2 is EmitKey and 1 or a
 * missing type is Default; there is no None type here, so 2 means something different from axis
 * actions.
 */
package com.android.server.input.data;

import android.annotation.Nullable;
import android.hardware.input.GamepadProfile.ButtonAction;
import android.util.Slog;

import org.json.JSONObject;

abstract class GamepadProfileDataStore$JsonButtonAction {

    static ButtonAction fromJson(@Nullable JSONObject json) {
        if (json == null) {
            return new ButtonAction.Default();
        }
        final int type = json.optInt("type", 1);
        switch (type) {
            case 2: {
                // A missing target_key_code becomes 0; if sanitize rejects the key code, the
                // button gets the Default action instead of the whole config being skipped.
                final int targetKeyCode = json.optInt("target_key_code", 0);
                final ButtonAction.EmitKey candidate = ButtonAction.EmitKey.newUnchecked(
                        targetKeyCode).sanitize();
                if (candidate == null) {
                    Slog.w("GamepadProfileDataStore",
                            "Unsupported targetKeyCode " + targetKeyCode + " in EmitKey;"
                                    + " falling back to Default");
                    return new ButtonAction.Default();
                }
                return candidate;
            }
            case 1:
                return new ButtonAction.Default();
            default:
                Slog.w("GamepadProfileDataStore",
                        "Unknown ButtonAction type " + type + "; falling back to Default");
                return new ButtonAction.Default();
        }
    }
}
