/*
 * Camera variant of FrequencyConfig. The no-arg constructor starts from index 0 with an empty
 * frequency array, the Parcel constructor and CREATOR rebuild an instance from a parcel, and index
 * values are checked through convertIntToCamIndex.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

public class CameraFrequencyConfig extends FrequencyConfig {
    public CameraFrequencyConfig() {
        super(0, new int[0]);
    }

    @Override
    public int convertIntToIndex(int i) {
        return convertIntToCamIndex(i);
    }

    /**
     * Accepts only 0 through 3 and returns them unchanged; any other value, such as 4 or -2, gives
     * -1.
     */
    public static int convertIntToCamIndex(int i) {
        if (i == 0) {
            return 0;
        }
        if (i == 1) {
            return 1;
        }
        if (i != 2) {
            return i != 3 ? -1 : 3;
        }
        return 2;
    }

    public CameraFrequencyConfig(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CameraFrequencyConfig> CREATOR = new Parcelable.Creator<CameraFrequencyConfig>() {
        @Override
        public CameraFrequencyConfig createFromParcel(Parcel in) {
            return new CameraFrequencyConfig(in);
        }

        @Override
        public CameraFrequencyConfig[] newArray(int size) {
            return new CameraFrequencyConfig[size];
        }
    };
}
