/*
 * Parcelable holding a DSCP start, an end and an access category, read and written as three ints
 * in that order. It can only be built from a parcel, through CREATOR or other code in this
 * package. toString renders the category as a Wi-Fi access category name.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

public final class DscpRange implements Parcelable {
    private int mAccessCategory;
    private int mDscpEnd;
    private int mDscpStart;

    /**
     * The only constructor is package-private. It makes no check that start is not greater than
     * end or that the category is in range.
     */
    DscpRange(Parcel in) {
        this.mDscpStart = in.readInt();
        this.mDscpEnd = in.readInt();
        this.mAccessCategory = in.readInt();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DSCP Range");
        sb.append("{");
        sb.append("mDscpStart= ");
        sb.append(this.mDscpStart);
        sb.append(", mDscpEnd= ");
        sb.append(this.mDscpEnd);
        sb.append(", mAccessCategory= ");
        sb.append(accessCategoryToString(this.mAccessCategory));
        sb.append("}");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mDscpStart);
        dest.writeInt(this.mDscpEnd);
        dest.writeInt(this.mAccessCategory);
    }

    public static final Creator<DscpRange> CREATOR = new Creator<DscpRange>() {
        @Override
        public DscpRange createFromParcel(Parcel source) {
            return new DscpRange(source);
        }

        @Override
        public DscpRange[] newArray(int size) {
            return new DscpRange[size];
        }
    };

    /**
     * Maps 0 to best effort, 1 to background, 2 to video and 3 to voice; any other value, such as
     * 4, prints as "Invalid Category".
     */
    private String accessCategoryToString(int accessCategory) {
        if (accessCategory == 0) {
            return "WIFI AC BEST EFFORT";
        }
        if (accessCategory == 1) {
            return "WIFI AC BACKGROUND";
        }
        if (accessCategory == 2) {
            return "WIFI AC VIDEO";
        }
        if (accessCategory != 3) {
            return "Invalid Category";
        }
        return "WIFI AC VOICE";
    }
}
