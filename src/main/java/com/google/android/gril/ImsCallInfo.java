package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/** Provides call info that is used for IMS call indications. */
public final class ImsCallInfo implements Parcelable {
  public int slotId;                      // The SIM slot number.
  public int callId;                      // Call ID.
  public int callType;                    // Call type
  public int callState;                   // Call state
  public boolean ecbm;                    // Emergency callback mode

  /**
   * Four ints, then a boolean. The private Parcel constructor reads them in this same order, so
   * any new field must go in at the same position in both.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(slotId);
    out.writeInt(callId);
    out.writeInt(callType);
    out.writeInt(callState);
    out.writeBoolean(ecbm);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Implement the Parcelable interface.
   */
  public static final Parcelable.Creator<ImsCallInfo> CREATOR =
      new Parcelable.Creator<ImsCallInfo>() {
        public ImsCallInfo createFromParcel(Parcel in) {
          return new ImsCallInfo(in);
        }

        public ImsCallInfo[] newArray(int size) {
          return new ImsCallInfo[size];
        }
      };

  /**
   * Private, so a parcel is turned into an ImsCallInfo only through CREATOR.
   */
  private ImsCallInfo(Parcel in) {
    slotId = in.readInt();
    callId = in.readInt();
    callType = in.readInt();
    callState = in.readInt();
    ecbm = in.readBoolean();
  }

  /** ImsCallInfo Constructor */
  public ImsCallInfo() {}
}
