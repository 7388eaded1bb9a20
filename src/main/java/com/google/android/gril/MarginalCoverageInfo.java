/*
 * Holds whether a SIM slot is in marginal coverage and what triggered it, and moves those three
 * fields through a Parcel; CREATOR builds instances with the Parcel constructor, which hands off
 * to readFromParcel.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Marginal Coverage Info: This reports if device is currently in Marginal Coverage Status
 */
public final class MarginalCoverageInfo implements Parcelable {
  /**
   * Both ints start at -1, so an instance not filled from a Parcel reports no slot and no trigger
   * event.
   */
  public int slotId = -1;                       /* The SIM slot number */
  public int marginalCoverageTriggerEvent = -1; /* Marginal Coverage Mode Reason */
  public boolean inMarginalCoverage;            /* Marginal Coverage Status */

  public MarginalCoverageInfo() {}

  public MarginalCoverageInfo(Parcel in) {
    readFromParcel(in);
  }

  public static final Parcelable.Creator<MarginalCoverageInfo> CREATOR =
      new Parcelable.Creator<MarginalCoverageInfo>() {
        @Override
        public MarginalCoverageInfo createFromParcel(Parcel in) {
          return new MarginalCoverageInfo(in);
        }

        @Override
        public MarginalCoverageInfo[] newArray(int size) {
          return new MarginalCoverageInfo[size];
        }
      };

  /**
   * Reads slotId, then the boolean, then the trigger event, which is the order writeToParcel uses
   * and differs from the field declaration order.
   */
  public void readFromParcel(Parcel in) {
    slotId = in.readInt();
    inMarginalCoverage = in.readBoolean();
    marginalCoverageTriggerEvent = in.readInt();
  }

  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(slotId);
    out.writeBoolean(inMarginalCoverage);
    out.writeInt(marginalCoverageTriggerEvent);
  }

  public String toString() {
    return "MarginalCoverageInfo { slotId=" + slotId + " inMarginalCoverage=" + inMarginalCoverage +
           " marginalCoverageTriggerEvent=" + marginalCoverageTriggerEvent + "}";
  }

  public int describeContents() {
    return 0;
  }
}
