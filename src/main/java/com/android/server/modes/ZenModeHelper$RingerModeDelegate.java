/*
 * Ringer mode delegate whose external path maps a requested ringer mode to the internal mode to
 * apply and traces that choice through ZenLog; toString names it "ZenModeHelper".
 */
package com.android.server.modes;

import android.media.AudioManager;
import android.media.AudioManagerInternal;
import android.media.VolumePolicy;

import com.android.server.notification.ZenLog;

public final class ZenModeHelper$RingerModeDelegate implements AudioManagerInternal.RingerModeDelegate {
    @Override
    public String toString() {
        return "ZenModeHelper";
    }

    @Override
    public int onSetRingerModeInternal(int ringerModeOld, int ringerModeNew,
            String caller, int ringerModeExternal, VolumePolicy policy) {
        throw null;
    }

    @Override
    public int onSetRingerModeExternal(int ringerModeOld, int ringerModeNew, String caller,
            int ringerModeInternal, VolumePolicy policy) {
        // Defaults to passing the requested mode through; for example, a value outside the three
        // ringer-mode cases matches no case and is returned as it is.
        int ringerModeInternalOut = ringerModeNew;
        final boolean isChange = ringerModeOld != ringerModeNew;

        switch (ringerModeNew) {
            case AudioManager.RINGER_MODE_SILENT:
                // Example: old silent, new silent and internal vibrate gives isChange false, so
                // vibrate is returned.
                if (isChange) throw null;
                // An unchanged silent mode keeps the current internal mode
                ringerModeInternalOut = ringerModeInternal;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
            case AudioManager.RINGER_MODE_NORMAL:
                throw null;
        }
        // Reached only for an unchanged silent mode or a mode outside the switch cases; the trace
        // records both the inputs and the chosen internal mode.
        ZenLog.traceSetRingerModeExternal(ringerModeOld, ringerModeNew, caller, ringerModeInternal,
                ringerModeInternalOut);
        return ringerModeInternalOut;
    }

    @Override
    public int getRingerModeAffectedStreams(int streams) {
        throw null;
    }

    @Override
    public boolean canVolumeDownEnterSilent() {
        throw null;
    }
}
