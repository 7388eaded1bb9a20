/*
 * Packs a model string, a key string, an offset, a size, a slot number and a byte payload into a
 * Parcel and reads them back. mSize ties the payload to the header: writeToParcel sends the first
 * mSize bytes, and readFromParcel sizes the array from it.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SetRadioConfig/GetRadioConfig.
 */
public class RadioConfig implements Parcelable {
  public String mModel;
  public String mKey;
  public int mOffset;
  public int mSize;
  public byte[] mData;
  public int mSlot;

  /**
   * A default instance has no strings, no payload, zero offset and size, and slot -1.
   */
  public RadioConfig() {
    mModel = null;
    mKey = null;
    mData = null;
    mOffset = 0;
    mSize = 0;
    mSlot = -1;
  }

  public RadioConfig(Parcel in) {
    readFromParcel(in);
  }

  /**
   * mSize decides how the byte array that follows is read. 0 leaves mData null and consumes the
   * array's length word; otherwise an mSize-byte array is allocated and filled.
   */
  public void readFromParcel(Parcel in) {
    mModel = in.readString();
    mKey = in.readString();
    mOffset = in.readInt();
    mSize = in.readInt();
    mSlot = in.readInt();
    if (mSize == 0) {
      in.createByteArray();
      mData = null;
    } else {
      mData = new byte[mSize];
      in.readByteArray(mData);
    }
  }

  public void writeToParcel(Parcel out, int flags) {
    out.writeString(mModel);
    out.writeString(mKey);
    out.writeInt(mOffset);
    out.writeInt(mSize);
    out.writeInt(mSlot);
    // Sends only the first mSize bytes of mData, so mSize must not exceed the array's length.
    out.writeByteArray(mData, 0, mSize);
  }

  @Override
  public String toString() {
    // Leaves out mData, so a logged config shows only the payload size.
    return "RadioConfig: model=" + mModel + "," +
        "key=" + mKey + ", offset=" + mOffset + ", size=" + mSize +
        ", slot=" + mSlot;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<RadioConfig> CREATOR =
      new Parcelable.Creator<RadioConfig>() {
        public RadioConfig createFromParcel(Parcel in) {
          return new RadioConfig(in);
        }

        public RadioConfig[] newArray(int size) {
          return new RadioConfig[size];
        }
      };
}
