package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * A frequency configuration: an index and its list of frequencies. Its parcel form is the index
 * followed by the frequency array; the index passes through the subclass mapping when read.
 */
public abstract class FrequencyConfig implements Parcelable {
    private int index;
    private int[] freqs;

    public FrequencyConfig(int index, int[] freqs) {
        this.index = index;
        this.freqs = freqs;
    }

    public FrequencyConfig(Parcel in) {
        this.index = convertIntToIndex(in.readInt());
        this.freqs = in.createIntArray();
    }

    /** Maps a raw value to a valid index of this kind of config, or -1. */
    public abstract int convertIntToIndex(int i);

    public int getIndex() {
        return index;
    }

    public int[] getFreqs() {
        return freqs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeIntArray(freqs);
    }

    @Override
    public String toString() {
        return "FrequencyConfig: index = " + index + " freqs = " + Arrays.toString(freqs);
    }
}
