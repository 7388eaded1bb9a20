/*
 * Holds a profile's parsed button and axis configs as immutable lists; List.copyOf in the
 * constructor rejects a null collection or null element with a NullPointerException.
 */
package com.android.server.input.data;

import android.annotation.NonNull;
import android.hardware.input.GamepadProfile;

import java.util.Collection;
import java.util.List;

public record GamepadProfileDataStore$GamepadProfilePayload(
        @NonNull Collection<GamepadProfile.ButtonConfig> buttonConfigs,
        @NonNull Collection<GamepadProfile.AxisConfig> axisConfigs
) {
    public GamepadProfileDataStore$GamepadProfilePayload {
        buttonConfigs = List.copyOf(buttonConfigs);
        axisConfigs = List.copyOf(axisConfigs);
    }
}
