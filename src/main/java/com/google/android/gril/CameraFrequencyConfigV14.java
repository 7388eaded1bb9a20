/*
 * Camera variant of FrequencyConfigV14 that supplies both converters the base class needs, one for
 * the index and one for the config type. The no-arg constructor starts at index 0, config type 0
 * and an empty frequency array. The Parcel constructor leaves all reading to the superclass, which
 * runs the unparcelled config type through convertIntToConfigType.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

public class CameraFrequencyConfigV14 extends FrequencyConfigV14 {
    public CameraFrequencyConfigV14() {
        super(0, 0, new int[0]);
    }

    @Override
    public int convertIntToIndex(int i) {
        return convertIntToCamIndex(i);
    }

    @Override
    public int convertIntToConfigType(int i) {
        return convertIntToCameraConfigType(i);
    }

    static int convertIntToCamIndex(int i) {
        if (i == 0 || i == 1 || i == 2 || i == 3) {
            return i;
        }
        return -1;
    }

    /**
     * Only 0 and 1 pass through unchanged; 2 or any other value becomes -1, which is what an
     * unparcelled out-of-range config type is stored as.
     */
    static int convertIntToCameraConfigType(int i) {
        if (i == 0 || i == 1) {
            return i;
        }
        return -1;
    }

    public CameraFrequencyConfigV14(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CameraFrequencyConfigV14> CREATOR = new Parcelable.Creator<CameraFrequencyConfigV14>() {
        @Override
        public CameraFrequencyConfigV14 createFromParcel(Parcel in) {
            return new CameraFrequencyConfigV14(in);
        }

        @Override
        public CameraFrequencyConfigV14[] newArray(int size) {
            return new CameraFrequencyConfigV14[size];
        }
    };
}
