package com.android.server.am.pli;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code (uid, processName) → pid} secondary index over the main process lifecycle info map.
 * Populated on registration, pruned on removal.
 */
final class ProcessLifecycleInfoNameIndex {
    /**
     * Maps UidProcessNameKey to an Integer pid. Each (uid, name) holds one pid, and a later put
     * replaces the earlier one.
     */
    private final Map<UidProcessNameKey, Integer> mNameToPidMap = new ConcurrentHashMap<>();

    /** Records a live process. Rejects invalid identities. */
    void put(int uid, String processName, int pid) {
        if (uid >= 0 && pid > 0 && processName != null) {
            mNameToPidMap.put(new UidProcessNameKey(uid, processName), pid);
        }
    }

    /**
     * A point-in-time copy of all identity → process-name mappings, keyed by
     * {@link ProcessLifecycleInfoMap#makeIdentity}.
     */
    Map<Long, String> snapshotNamesByIdentity() {
        final Map<Long, String> snapshot = new HashMap<>(
                (int) (mNameToPidMap.size() / 0.75f) + 1);
        // ConcurrentHashMap iteration is weakly consistent, so concurrent puts or removes may or
        // may not appear in the copy.
        for (Map.Entry<UidProcessNameKey, Integer> entry : mNameToPidMap.entrySet()) {
            final UidProcessNameKey nameKey = entry.getKey();
            snapshot.put(ProcessLifecycleInfoMap.makeIdentity(nameKey.mUid, entry.getValue()),
                    nameKey.mProcessName);
        }
        return snapshot;
    }

    /** Compare-and-remove: a stale PID death can never evict a newer identity owner. */
    boolean remove(int uid, String processName, int pid) {
        // remove(key, value) deletes only if the stored pid equals the given one.
        return uid >= 0 && pid > 0 && processName != null
                ? mNameToPidMap.remove(new UidProcessNameKey(uid, processName), pid)
                : false;
    }

    /** Clears all entries. */
    void clear() {
        mNameToPidMap.clear();
    }
}
