/*
 * Pairs a target file name with a ParcelFileDescriptor for the source, and passes both through a
 * Parcel: the name as a string, then the descriptor through its own writeToParcel and CREATOR. The
 * fields are final, so the static readFromParcel builds a new instance instead of filling one, and
 * CREATOR delegates to it. The private no-argument constructor leaves both fields null.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * Wifi file info for update.
 */
 public class WifiUpdatingFileInfo implements Parcelable {
    public final String targetFileName;
    public final ParcelFileDescriptor sourceFd;

    private WifiUpdatingFileInfo() {
        targetFileName = null;
        sourceFd = null;
     }

    public WifiUpdatingFileInfo(String targetFileName, ParcelFileDescriptor sourceFd) {
        this.targetFileName = targetFileName;
        this.sourceFd = sourceFd;
    }

    public int describeContents() {
        return 0;
    }

    private static WifiUpdatingFileInfo readFromParcel(Parcel parcel) {
        String targetFileName = parcel.readString();
        // The descriptor is read only after the string, matching writeToParcel's order.
        ParcelFileDescriptor sourceFd = ParcelFileDescriptor.CREATOR.createFromParcel(parcel);
        return new WifiUpdatingFileInfo(targetFileName, sourceFd);
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.targetFileName);
        // sourceFd must be non-null here. A null descriptor throws NullPointerException.
        this.sourceFd.writeToParcel(parcel, flags);
    }

    public static final Parcelable.Creator<WifiUpdatingFileInfo> CREATOR
            = new Parcelable.Creator<WifiUpdatingFileInfo>() {

        public WifiUpdatingFileInfo createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        public WifiUpdatingFileInfo[] newArray(int size) {
            return new WifiUpdatingFileInfo[size];
        }
    };

    /** @Override */
    public String toString() {
        // Only the file name is printed. The descriptor is left out.
        return "WifiUpdatingFileInfo: targetFileName:" + this.targetFileName;
    }
}
