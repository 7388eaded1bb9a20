/*
 * Extends FrequencyConfig with a config type int that is parcelled after the base fields.
 * Subclasses decide which config type values are valid by implementing convertIntToConfigType.
 */
package com.google.android.gril;

import android.os.Parcel;

import java.util.Arrays;

public abstract class FrequencyConfigV14 extends FrequencyConfig {
    private int configType;

    /**
     * Stores the value as given, without the convertIntToConfigType check applied on unparceling.
     */
    public void setConfigType(int configType) {
        this.configType = configType;
    }

    public abstract int convertIntToConfigType(int i);

    public FrequencyConfigV14(int index, int configType, int[] freqs) {
        super(index, freqs);
        setConfigType(configType);
    }

    public FrequencyConfigV14(Parcel in) {
        super(in);
        // The base fields are read first, then the trailing int goes through the subclass
        // converter, so a value such as 2 is stored as -1 for the camera and display subclasses.
        // The converter runs during construction, so overrides must not rely on subclass instance
        // fields.
        this.configType = convertIntToConfigType(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields are written before configType to match the read order in the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.configType);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FrequencyConfigV14: index = ");
        sb.append(getIndex());
        sb.append("configType = ");
        sb.append(this.configType);
        sb.append(" freqs = ");
        sb.append(Arrays.toString(getFreqs()));
        return sb.toString();
    }
}
