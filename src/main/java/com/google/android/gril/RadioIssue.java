/*
 * Carries one modem issue report (issue id, cause code, title, slot, action and level) across a
 * Parcel as fields in a fixed order: int, int, string, int, int, int. The Parcel constructor and
 * CREATOR both rebuild an instance through readFromParcel, so that method and writeToParcel must
 * keep the same sequence. If either one changes alone, every later field is misread. An instance
 * from the no-argument constructor shows -1 for the ids, slot and level, null for the title and 0
 * for the action.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class contains the RadioIssue info from Modem.
 * @Hide
 */
public class RadioIssue implements Parcelable  {
    /**
     * @Hide
     */
    public int mIssueId = -1;

    /**
     * @Hide
     */
    public int mCauseCode = -1;

    /**
     * @Hide
     */
    public String mTitle;

    /**
     * @Hide
     */
    public int mSlotId = -1;

    /**
     * @Hide
     */
    public int mAction;

    /**
     * @Hide
     */
    public int mLevel = -1;

    public RadioIssue() {
    }

    public RadioIssue(Parcel p) {
        readFromParcel(p);
    }

    /** @Override */
    public static final Parcelable.Creator<RadioIssue> CREATOR
        = new Parcelable.Creator<RadioIssue>() {

            /** @Override */
            public RadioIssue createFromParcel(Parcel in) {
                return new RadioIssue(in);
            }

            /** @Override */
            public RadioIssue[] newArray(int size) {
                return new RadioIssue[size];
            }
        };

    /** @Override */
    public int describeContents() {
        return 0;
    }

    /**
     * Overwrites every field in the order writeToParcel writes them, so the parcel must be
     * positioned at the start of such data.
     */
    public void readFromParcel(Parcel p) {
        mIssueId = p.readInt();
        mCauseCode = p.readInt();
        mTitle = p.readString();
        mSlotId = p.readInt();
        mAction = p.readInt();
        mLevel = p.readInt();
    }

    /** @Override */
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(mIssueId);
        p.writeInt(mCauseCode);
        p.writeString(mTitle);
        p.writeInt(mSlotId);
        p.writeInt(mAction);
        p.writeInt(mLevel);
    }

    /** @Override */
    public String toString() {
        // A null title is printed as the text "null" by string concatenation, not skipped.
        return "RadioIssue: IssueId=" + mIssueId + ",CauseCode=" + mCauseCode + ", Title="
                + mTitle + ", SlotId=" + mSlotId + ", Action=" + mAction + ", Level=" + mLevel;
    }
}
