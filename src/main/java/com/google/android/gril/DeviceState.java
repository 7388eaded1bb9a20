/*
 * Snapshot of device peripheral and radio states passed between processes as a Parcelable:
 * eighteen byte status fields, two band ints, and a variable-length camera status array with its
 * count. The no-arg constructor presets every byte status to -1 and the count and bands to 0. The
 * Parcel constructor delegates to readFromParcel, which must consume fields in exactly the order
 * writeToParcel emits them; that order differs from the field declarations. toString renders all
 * of it for logging.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceState implements Parcelable {
    public static final Creator<DeviceState> CREATOR = new Creator<DeviceState>() {
        @Override
        public DeviceState createFromParcel(Parcel in) {
            return new DeviceState(in);
        }

        @Override
        public DeviceState[] newArray(int size) {
            return new DeviceState[size];
        }
    };
    /**
     * Number of valid entries in mCameraStatus. writeToParcel sends exactly this many bytes from
     * index 0, so the value must not exceed the array's length.
     */
    public int mCameraSize;
    public byte[] mCameraStatus;
    public byte mCellBackhaul;
    public byte mEarpieceStatus;
    public byte mHallSensor;
    public byte mMmWave;
    public byte mMotionStatus;
    public byte mScreenStatus;
    public byte mUsbStatus;
    public byte mWifiCall;
    public byte mWifiStatus;
    public int mWifiApBand;
    public byte mRadioStatus;
    public byte mVoiceStatus;
    public byte mBluetoothTetheringStatus;
    public byte mWifiApStatus;
    public byte mWirelessChargingStatus;
    public int mWifiBand;
    public byte mWifi24GStatus;
    public byte mBluetoothConnectedStatus;
    public byte mBluetoothMediaStatus;
    public byte mBluetoothStatus;

    /**
     * Defaults are -1 for every byte status, 0 for mCameraSize, mWifiBand and mWifiApBand, and a
     * null camera array, which agrees with the zero count that writeToParcel then sends.
     */
    public DeviceState() {
        this.mCameraSize = 0;
        this.mCameraStatus = null;
        this.mUsbStatus = -1;
        this.mWifiStatus = -1;
        this.mWifiApStatus = -1;
        this.mEarpieceStatus = -1;
        this.mBluetoothStatus = -1;
        this.mWirelessChargingStatus = -1;
        this.mRadioStatus = -1;
        this.mScreenStatus = -1;
        this.mMotionStatus = -1;
        this.mVoiceStatus = -1;
        this.mBluetoothConnectedStatus = -1;
        this.mBluetoothMediaStatus = -1;
        this.mBluetoothTetheringStatus = -1;
        this.mWifi24GStatus = -1;
        this.mWifiBand = 0;
        this.mWifiApBand = 0;
        this.mWifiCall = -1;
        this.mMmWave = -1;
        this.mCellBackhaul = -1;
        this.mHallSensor = -1;
    }

    public DeviceState(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Wire layout: seven status bytes (USB through screen), then the camera count and array, then
     * seven more bytes (motion through Bluetooth media), then the Wi-Fi and Wi-Fi AP band ints,
     * then four bytes (Wi-Fi call, mmWave, cell backhaul, hall sensor). A new field must be
     * inserted at the same position here and in writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        this.mUsbStatus = in.readByte();
        this.mWifiStatus = in.readByte();
        this.mWifiApStatus = in.readByte();
        this.mEarpieceStatus = in.readByte();
        this.mBluetoothStatus = in.readByte();
        this.mWirelessChargingStatus = in.readByte();
        this.mScreenStatus = in.readByte();
        // mCameraSize is read before the camera bytes and sets how many there are. A nonzero count
        // allocates exactly that many bytes, and readByteArray fills them from the array that
        // follows. A count of 0 still has the array's length word written after it, which is
        // consumed here.
        this.mCameraSize = in.readInt();
        if (this.mCameraSize == 0) {
            in.createByteArray();
            this.mCameraStatus = null;
        } else {
            // The array is sized from the count just read because readByteArray copies into a
            // caller-supplied array and throws if the parcel's stored length differs, for example
            // a count of 3 followed by a 4-byte array.
            this.mCameraStatus = new byte[this.mCameraSize];
            in.readByteArray(this.mCameraStatus);
        }
        this.mMotionStatus = in.readByte();
        this.mBluetoothTetheringStatus = in.readByte();
        this.mVoiceStatus = in.readByte();
        this.mWifi24GStatus = in.readByte();
        this.mRadioStatus = in.readByte();
        this.mBluetoothConnectedStatus = in.readByte();
        this.mBluetoothMediaStatus = in.readByte();
        this.mWifiBand = in.readInt();
        this.mWifiApBand = in.readInt();
        this.mWifiCall = in.readByte();
        this.mMmWave = in.readByte();
        this.mCellBackhaul = in.readByte();
        this.mHallSensor = in.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.mUsbStatus);
        dest.writeByte(this.mWifiStatus);
        dest.writeByte(this.mWifiApStatus);
        dest.writeByte(this.mEarpieceStatus);
        dest.writeByte(this.mBluetoothStatus);
        dest.writeByte(this.mWirelessChargingStatus);
        dest.writeByte(this.mScreenStatus);
        dest.writeInt(this.mCameraSize);
        // Writes the array's length word followed by the first mCameraSize bytes. With a null
        // array and a count of 0, only a null marker is written, and the createByteArray branch on
        // the read side consumes it.
        dest.writeByteArray(this.mCameraStatus, 0, this.mCameraSize);
        dest.writeByte(this.mMotionStatus);
        dest.writeByte(this.mBluetoothTetheringStatus);
        dest.writeByte(this.mVoiceStatus);
        dest.writeByte(this.mWifi24GStatus);
        dest.writeByte(this.mRadioStatus);
        dest.writeByte(this.mBluetoothConnectedStatus);
        dest.writeByte(this.mBluetoothMediaStatus);
        dest.writeInt(this.mWifiBand);
        dest.writeInt(this.mWifiApBand);
        dest.writeByte(this.mWifiCall);
        dest.writeByte(this.mMmWave);
        dest.writeByte(this.mCellBackhaul);
        dest.writeByte(this.mHallSensor);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceState: Usb:");
        sb.append(this.mUsbStatus);
        sb.append(", Wifi: ");
        sb.append(this.mWifiStatus);
        sb.append(", Wifi AP: ");
        sb.append(this.mWifiApStatus);
        sb.append(", Earpiece: ");
        sb.append(this.mEarpieceStatus);
        sb.append(", Bluetooth: ");
        sb.append(this.mBluetoothStatus);
        sb.append(", Wireless charging: ");
        sb.append(this.mWirelessChargingStatus);
        sb.append(", Screen: ");
        sb.append(this.mScreenStatus);
        sb.append(", Camera: ");
        // Shows at most the first four camera slots and prints "-" for each slot at or beyond
        // mCameraSize. With mCameraSize 2 and bytes {1, 0}, the output is "Camera: 1, 0, -, -".
        sb.append(this.mCameraSize > 0 ? Byte.valueOf(this.mCameraStatus[0]) : "-");
        sb.append(", ");
        sb.append(this.mCameraSize > 1 ? Byte.valueOf(this.mCameraStatus[1]) : "-");
        sb.append(", ");
        sb.append(this.mCameraSize > 2 ? Byte.valueOf(this.mCameraStatus[2]) : "-");
        sb.append(", ");
        sb.append(this.mCameraSize > 3 ? Byte.valueOf(this.mCameraStatus[3]) : "-");
        sb.append(", Motion: ");
        sb.append(this.mMotionStatus);
        sb.append(", Bluetooth tethering: ");
        sb.append(this.mBluetoothTetheringStatus);
        sb.append(", Voice: ");
        sb.append(this.mVoiceStatus);
        sb.append(", Wifi 2.4G: ");
        sb.append(this.mWifi24GStatus);
        sb.append(", Radio: ");
        sb.append(this.mRadioStatus);
        sb.append(", Bluetooth connected: ");
        sb.append(this.mBluetoothConnectedStatus);
        sb.append(", Bluetooth media: ");
        sb.append(this.mBluetoothMediaStatus);
        sb.append(", Wifi Band: ");
        sb.append(this.mWifiBand);
        sb.append(", Wifi AP Band: ");
        sb.append(this.mWifiApBand);
        sb.append(", Wifi call: ");
        sb.append(this.mWifiCall);
        sb.append(", mmWave: ");
        sb.append(this.mMmWave);
        sb.append(", mCellBackhaul: ");
        sb.append(this.mCellBackhaul);
        sb.append(", mHallSensor: ");
        sb.append(this.mHallSensor);
        return sb.toString();
    }
}
