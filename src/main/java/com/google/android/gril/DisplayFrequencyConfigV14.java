/*
 * Display variant of FrequencyConfigV14 that supplies both converters the base class needs, one
 * for the index and one for the config type. The no-arg constructor starts at index 0, config type
 * 0 and an empty frequency array. The Parcel constructor leaves all reading to the superclass,
 * which runs the unparcelled config type through convertIntToConfigType.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayFrequencyConfigV14 extends FrequencyConfigV14 {
    public DisplayFrequencyConfigV14() {
        super(0, 0, new int[0]);
    }

    @Override
    public int convertIntToIndex(int i) {
        return convertIntToDisplayIndex(i);
    }

    @Override
    public int convertIntToConfigType(int i) {
        return convertIntToDisplayConfigType(i);
    }

    static int convertIntToDisplayConfigType(int i) {
        if (i == 0 || i == 1) {
            return i;
        }
        return -1;
    }

    /**
     * Uses the same rule as the config type check: 0 or 1 pass through, and anything else, such as
     * 2, yields -1.
     */
    static int convertIntToDisplayIndex(int i) {
        if (i == 0 || i == 1) {
            return i;
        }
        return -1;
    }

    public DisplayFrequencyConfigV14(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DisplayFrequencyConfigV14> CREATOR = new Parcelable.Creator<DisplayFrequencyConfigV14>() {
        @Override
        public DisplayFrequencyConfigV14 createFromParcel(Parcel in) {
            return new DisplayFrequencyConfigV14(in);
        }

        @Override
        public DisplayFrequencyConfigV14[] newArray(int size) {
            return new DisplayFrequencyConfigV14[size];
        }
    };
}
