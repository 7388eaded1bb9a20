package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parcel layout is five ints in declaration order. writeToParcel and the Parcel constructor
 * must keep exactly this order.
 */
public final class HandoverSignalThreshold implements Parcelable {
  /** The message id of message being sent. */
  public int messageId;
  /** The SIM slot number. */
  public int slotId;
  /** The report Mode of the Threshold */
  public int reportMode;
  /** The threshold for UE entering out of service state. */
  public int roveInEcno = 0x7fff;
  /** The threshold for UE reporting measured energy below it to network. */
  public int roveOutEcno = 0x7fff;

  @Override public void writeToParcel(Parcel out, int flags) {
    out.writeInt(messageId);
    out.writeInt(slotId);
    out.writeInt(reportMode);
    out.writeInt(roveInEcno);
    out.writeInt(roveOutEcno);
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Implement the Parcelable interface.
   */
  public static final Parcelable.Creator<HandoverSignalThreshold> CREATOR =
      new Parcelable.Creator<HandoverSignalThreshold>() {
        public HandoverSignalThreshold createFromParcel(Parcel in) {
          return new HandoverSignalThreshold(in);
        }

        public HandoverSignalThreshold[] newArray(int size) {
          return new HandoverSignalThreshold[size];
        }
      };

  /**
   * Replaces the 0x7fff defaults of roveInEcno and roveOutEcno with whatever the sender wrote.
   */
  public HandoverSignalThreshold(Parcel in) {
    messageId = in.readInt();
    slotId = in.readInt();
    reportMode = in.readInt();
    roveInEcno = in.readInt();
    roveOutEcno = in.readInt();
  }

  /** HandoverSignalThreshold Constructor */
  public HandoverSignalThreshold() {}

  @Override
  public String toString() {
    return "Handover Signal Threshold{" + "messageId = " + messageId
        + ", slotId = " + slotId + ", reportMode = " + reportMode
        + ", roveInEcno = " + roveInEcno + ", roveOutEcno = " + roveOutEcno
        + "}"
        ;
  }
}
