/*
 * Carries one congestion report between processes as a Parcelable: slot, congested flag,
 * congestion type, backoff timeout in seconds, and APN and PLMN strings. Both constructors share
 * readFromParcel, which is public so an existing object can also be refilled in place.
 * writeToParcel emits the same six fields in the same order.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

public final class CongestionStatus implements Parcelable {
    public static final Creator<CongestionStatus> CREATOR = new Creator<CongestionStatus>() {
        @Override
        public CongestionStatus createFromParcel(Parcel source) {
            return new CongestionStatus(source);
        }

        @Override
        public CongestionStatus[] newArray(int size) {
            return new CongestionStatus[size];
        }
    };
    public String apn;
    /**
     * With the no-arg constructor the three int fields start at -1, isCongested at false and both
     * strings at null.
     */
    public int backoffTimeoutSec = -1;
    public int congestionType = -1;
    public boolean isCongested;
    public String plmn;
    public int slotId = -1;

    public CongestionStatus(Parcel source) {
        readFromParcel(source);
    }

    public CongestionStatus() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads int, boolean, int, int, string, string. This sequence must stay identical to
     * writeToParcel because a parcel carries no field tags, so any shift misassigns every later
     * field.
     */
    public void readFromParcel(Parcel source) {
        this.slotId = source.readInt();
        this.isCongested = source.readBoolean();
        this.congestionType = source.readInt();
        this.backoffTimeoutSec = source.readInt();
        this.apn = source.readString();
        this.plmn = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.slotId);
        dest.writeBoolean(this.isCongested);
        dest.writeInt(this.congestionType);
        dest.writeInt(this.backoffTimeoutSec);
        dest.writeString(this.apn);
        dest.writeString(this.plmn);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MarginalCoverageInfo { slotId=");
        builder.append(this.slotId);
        builder.append(" isCongested=");
        builder.append(this.isCongested);
        builder.append(" congestionType=");
        builder.append(this.congestionType);
        builder.append(" backoffTimeoutSec=");
        builder.append(this.backoffTimeoutSec);
        builder.append(" apn=");
        builder.append(this.apn);
        builder.append(" plmn=");
        builder.append(this.plmn);
        builder.append("}");
        return builder.toString();
    }
}
