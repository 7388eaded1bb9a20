package com.android.server.vibrator;

import android.os.VibratorInfo;
import android.os.vibrator.VibrationEffectSegment;

import java.util.List;

/**
 * Segments adapter that leaves the segments list unchanged and keeps the repeat index as is.
 */
final class BeatingToBasicPwleSegmentAdapter implements VibrationSegmentsAdapter {

    @Override
    public int adaptToVibrator(VibratorInfo info, List<VibrationEffectSegment> segments,
            int repeatIndex) {
        // The segments list is never modified, so the given repeat index still points correctly.
        return repeatIndex;
    }
}
