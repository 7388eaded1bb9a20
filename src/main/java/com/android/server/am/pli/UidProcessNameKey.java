package com.android.server.am.pli;

import java.util.Objects;

/**
 * Secondary-index key: user-id and process-name, with a null-safe
 * {@link #equals} / {@link #hashCode}.
 */
final class UidProcessNameKey {
    final int mUid;
    final String mProcessName; // never null, empty ""

    UidProcessNameKey(int uid, String processName) {
        mUid = uid;
        // A null name is stored as "", so null and empty names give the same key.
        mProcessName = processName != null ? processName : "";
    }

    @Override
    public boolean equals(Object o) {
        // && binds tighter than ||: identity matches at once, and otherwise class, uid and name
        // must all match.
        return this == o || (o != null && getClass() == o.getClass())
                && mUid == ((UidProcessNameKey) o).mUid
                && Objects.equals(mProcessName, ((UidProcessNameKey) o).mProcessName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mUid, mProcessName);
    }
}
