/*
 * Display variant of FrequencyConfig. It starts from index 0 with an empty frequency array, can be
 * rebuilt from a parcel through CREATOR, and checks index values with convertIntToDisplayIndex.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayFrequencyConfig extends FrequencyConfig {
    public DisplayFrequencyConfig() {
        super(0, new int[0]);
    }

    @Override
    public int convertIntToIndex(int i) {
        return convertIntToDisplayIndex(i);
    }

    /**
     * Only 0 and 1 are accepted and returned as they are; 2, -1 or any other value gives -1.
     */
    public static int convertIntToDisplayIndex(int i) {
        if (i == 0) {
            return 0;
        }
        if (i != 1) {
            return -1;
        }
        return 1;
    }

    public DisplayFrequencyConfig(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DisplayFrequencyConfig> CREATOR = new Parcelable.Creator<DisplayFrequencyConfig>() {
        @Override
        public DisplayFrequencyConfig createFromParcel(Parcel in) {
            return new DisplayFrequencyConfig(in);
        }

        @Override
        public DisplayFrequencyConfig[] newArray(int size) {
            return new DisplayFrequencyConfig[size];
        }
    };
}
