/*
 * Carries Bluetooth transmit power caps across a Parcel as three byte arrays: two per-chain arrays
 * of three entries and a beamforming array of six. The no-argument constructor creates them at
 * those sizes, and readFromParcel passes each incoming array through fixArrayLength, so
 * writeToParcel always emits arrays of 3, 3 and 6 bytes.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class BluetoothTxPowerCap implements Parcelable {
    private byte[] chain0Cap;
    private byte[] chain1Cap;
    private byte[] beamformingCap;

    public BluetoothTxPowerCap() {
        this.chain0Cap = new byte[3];
        this.chain1Cap = new byte[3];
        this.beamformingCap = new byte[6];
    }

    public BluetoothTxPowerCap(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the arrays in the same order writeToParcel writes them: chain0, chain1, then
     * beamforming.
     */
    public void readFromParcel(Parcel in) {
        this.chain0Cap = fixArrayLength(in.createByteArray(), 3);
        this.chain1Cap = fixArrayLength(in.createByteArray(), 3);
        this.beamformingCap = fixArrayLength(in.createByteArray(), 6);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(chain0Cap);
        parcel.writeByteArray(chain1Cap);
        parcel.writeByteArray(beamformingCap);
    }

    public static final Creator<BluetoothTxPowerCap> CREATOR =
            new Creator<BluetoothTxPowerCap>() {
                public BluetoothTxPowerCap createFromParcel(Parcel in) {
                    return new BluetoothTxPowerCap(in);
                }

                public BluetoothTxPowerCap[] newArray(int size) {
                    return new BluetoothTxPowerCap[size];
                }
            };

    @Override
    public String toString() {
        return "BluetoothTxPowerCap: chain0Cap:" + Arrays.toString(chain0Cap)
                + " chain1Cap:" + Arrays.toString(chain1Cap)
                + " beamformingCap:" + Arrays.toString(beamformingCap);
    }

    /** Copies the array into one of the given length, padding missing entries with -1. */
    public static byte[] fixArrayLength(byte[] array, int length) {
        // Entries past the source length become -1 and extra source entries are dropped; for
        // example {5, 7} with length 3 gives {5, 7, -1}, while {1, 2, 3, 4} gives {1, 2, 3}.
        byte[] rslt = new byte[length];
        for (int i = 0; i < length; i ++) {
            rslt[i] = array.length > i ? array[i] : (byte) -1;
        }
        return rslt;
    }
}
