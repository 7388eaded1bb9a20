/*
 * An immutable pair of longs holding the high and low 64-bit halves of one 128-bit value. equals
 * compares both halves, hashCode combines them through the helper, and toString labels each value
 * by its component name.
 */
package com.android.server.dataleakprevention;

// 128-bit value split into two halves
record DataLeakPreventionEventReporter$EventFingerprint(long mostSignificantBits,
        long leastSignificantBits) {
    @Override
    public final boolean equals(Object o) {
        return recordEquals(o);
    }

    @Override
    public final int hashCode() {
        // The high half is multiplied by 31 before adding the low half, so swapping the halves
        // usually changes the hash.
        return hashHalves(mostSignificantBits, leastSignificantBits);
    }

    /*
     * Hashes two longs by Long.hashCode each, combined as 31 * hash(high) + hash(low).
     */
    private static int hashHalves(long high, long low) {
        return (Long.hashCode(high) * 31) + Long.hashCode(low);
    }

    private boolean recordEquals(Object o) {
        // Equal only when both halves match exactly, so a fingerprint with swapped halves is a
        // different key.
        return o instanceof DataLeakPreventionEventReporter$EventFingerprint fingerprint && (mostSignificantBits
                == fingerprint.mostSignificantBits && leastSignificantBits == fingerprint.leastSignificantBits);
    }

    private Object[] getFieldsAsObjects() {
        return new Object[]{mostSignificantBits, leastSignificantBits};
    }
}
