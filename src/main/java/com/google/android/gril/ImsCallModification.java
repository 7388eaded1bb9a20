package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/** Provides call modify confirmation info which is used for IMS call indications. */
public final class ImsCallModification implements Parcelable {
  public int slotId;        // The SIM slot number.
  public int callId;        // Call ID.
  public boolean isVtCall;  // Confirmation result true/false.

  /**
   * The written order must match the private Parcel constructor: slotId, callId, then isVtCall.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(slotId);
    out.writeInt(callId);
    out.writeBoolean(isVtCall);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Implement the Parcelable interface.
   */
  public static final Parcelable.Creator<ImsCallModification> CREATOR =
      new Parcelable.Creator<ImsCallModification>() {
        public ImsCallModification createFromParcel(Parcel in) {
          return new ImsCallModification(in);
        }

        public ImsCallModification[] newArray(int size) {
          return new ImsCallModification[size];
        }
      };
  /**
   * Private, so a parcel is read only through CREATOR.
   */
  private ImsCallModification(Parcel in) {
    slotId = in.readInt();
    callId = in.readInt();
    isVtCall = in.readBoolean();
  }

  /** ImsCallModification Constructor */
  public ImsCallModification() {}
}
