/*
 * Writes three GRil parcelables, with their optional byte arrays left unset, into one parcel, then
 * a marker int 42, and reads them back in order. Each read has to consume exactly what its write
 * put, or the later fields and the 42 would be read from the wrong offset.
 */
package com.google.android.gril;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GRil types with an optional byte array, read back from a parcel with more after them. */
@RunWith(RobolectricTestRunner.class)
public class GRilParcelTest {

    @Test
    public void typesWithoutTheirBytesLeaveWhatFollowsInPlace() {
        Parcel parcel = Parcel.obtain();
        DeviceState deviceState = new DeviceState();
        deviceState.mHallSensor = 1;
        deviceState.writeToParcel(parcel, 0);
        new RadioConfig().writeToParcel(parcel, 0);
        TrafficStatsIndication indication = new TrafficStatsIndication();
        indication.mSeqNum = 7;
        indication.writeToParcel(parcel, 0);
        parcel.writeInt(42);
        parcel.setDataPosition(0);

        assertEquals(1, DeviceState.CREATOR.createFromParcel(parcel).mHallSensor);
        // RadioConfig was written untouched, so its default slot of -1 must come back.
        assertEquals(-1, RadioConfig.CREATOR.createFromParcel(parcel).mSlot);
        assertEquals(7, TrafficStatsIndication.CREATOR.createFromParcel(parcel).mSeqNum);
        assertEquals(42, parcel.readInt());
        parcel.recycle();
    }
}
