package com.android.server.vibrator;

import android.os.VibratorInfo;

import java.util.List;

/**
 * Segments adapter that leaves the segments list unchanged and keeps the repeat index as is.
 */
final class BeatingToBasicPwleSegmentAdapter implements VibrationSegmentsAdapter {

    @Override
    public int adaptToVibrator(VibratorInfo info, List segments,
            int repeatIndex, long vibrationDuration) {
        // The segments list is never modified, so the given repeat index still points correctly.
        return repeatIndex;
    }
}
