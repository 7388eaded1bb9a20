/*
 * Carries a SIM slot number and a call fail cause code through a Parcel; writeToParcel and the
 * private Parcel constructor, reached only through CREATOR, handle the two ints in the same order.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/** Provides the last call fail cause. */
public final class LastCallFailCause implements Parcelable {
  public int slotId;
  public int cause;

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(slotId);
    out.writeInt(cause);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Implement the Parcelable interface.
   */
  public static final Parcelable.Creator<LastCallFailCause> CREATOR =
      new Parcelable.Creator<LastCallFailCause>() {
        public LastCallFailCause createFromParcel(Parcel in) {
          return new LastCallFailCause(in);
        }

        public LastCallFailCause[] newArray(int size) {
          return new LastCallFailCause[size];
        }
      };

  /**
   * Reads slotId before cause, matching writeToParcel; swapping either side would exchange the two
   * values.
   */
  private LastCallFailCause(Parcel in) {
    slotId = in.readInt();
    cause = in.readInt();
  }

  /** LastCallFailCause Constructor */
  public LastCallFailCause() {}
}
