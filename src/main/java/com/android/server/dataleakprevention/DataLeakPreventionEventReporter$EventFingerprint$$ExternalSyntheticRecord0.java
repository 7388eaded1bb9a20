/*
 * Hashes two longs by Long.hashCode each, combined as 31 * h1 + h2.
 */
package com.android.server.dataleakprevention;

public abstract class DataLeakPreventionEventReporter$EventFingerprint$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(long part3, long part4) {
        return (Long.hashCode(part3) * 31) + Long.hashCode(part4);
    }
}
