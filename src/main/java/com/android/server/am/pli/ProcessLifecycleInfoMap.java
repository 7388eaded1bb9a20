package com.android.server.am.pli;

import android.os.SystemClock;
import android.util.Slog;

import com.android.internal.util.IndentingPrintWriter;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

final class ProcessLifecycleInfoMap {
    static final int LEGACY_CAPACITY = 2048;
    static final int INITIAL_CAPACITY = 1024;
    static final int MAX_CAPACITY = 4096;

    // Probe limit when a retained tombstone is copied into a grown table during a resize.
    static final int MAX_REHASH_TOMBSTONE_PROBES = 9;

    // An insert prefers a retained tombstone over an EMPTY slot that lies further than this
    // past it.
    static final int MAX_RETENTION_DISPLACEMENT = 8;

    static final long TOMBSTONE_RETENTION_MILLIS = TimeUnit.MINUTES.toMillis(5);
    static final long MIN_TOMBSTONE_AGE_MILLIS = TimeUnit.SECONDS.toMillis(10);

    // Sweep budget per write while the table is below its retention cap.
    static final int SWEEP_SLOTS_PER_WRITE = 2;
    // Sweep budget per write once Active + Tombstones reaches MaxOccupiedForRetention.
    static final int SWEEP_SLOTS_PER_WRITE_UNDER_PRESSURE = 32;

    static final int RESIZE_LOAD_PERCENT = 45;

    // Share of the capacity that live entries and retained tombstones may occupy together.
    static final int RETENTION_CAP_PERCENT = 55;

    static final boolean DEBUG_PERF = true;

    // Key status values, stored in the top two bits of a key.
    private static final int STATUS_EMPTY = 0;
    private static final int STATUS_WRITING = 1;
    private static final int STATUS_PUBLISHED = 2;
    private static final int STATUS_TOMBSTONE = 3;
    // Per-slot write sequence, stored in the low nine bits of a key.
    private static final int SEQUENCE_MASK = 0x1ff;

    private static final VarHandle KEY_HANDLE = MethodHandles.arrayElementVarHandle(long[].class);
    private static final VarHandle STATE_HANDLE =
            MethodHandles.arrayElementVarHandle(long[].class);
    private static final VarHandle TIMESTAMP_HANDLE =
            MethodHandles.arrayElementVarHandle(long[].class);

    // Lock-free monotonic max update.
    private static void recordMax(AtomicInteger target, int candidate) {
        // The loop ends once the stored value is at least candidate, whoever set it; a failed CAS
        // re-reads and tries again.
        for (int prev = target.get(); candidate > prev; prev = target.get()) {
            if (target.compareAndSet(prev, candidate)) {
                break;
            }
        }
    }

    // Bit layout of a slot timestamp.
    //  36 bits: last change time in elapsedRealtime millis
    //  26 bits: process start time in elapsedRealtime seconds
    private static final long LAST_CHANGE_MILLIS_MAX = (1L << 36) - 1L;
    private static final long START_SECONDS_MAX = (1L << 26) - 1L;
    private static final int LAST_CHANGE_MILLIS_SHIFT = 26;

    /**
     * Both fields are clamped to their widths so neither spills into the other, and negative
     * inputs become 0. Example: 5000 ms and 3 s pack to (5000 << 26) | 3. The millisecond field
     * saturates after about 795 days of elapsedRealtime and the seconds field after about 776
     * days.
     */
    static long packTimestamp(long lastChangeMillis, long startSeconds) {
        long lastChange = Math.min(Math.max(lastChangeMillis, 0L), LAST_CHANGE_MILLIS_MAX);
        long startSec = Math.min(Math.max(startSeconds, 0L), START_SECONDS_MAX);
        return (lastChange << LAST_CHANGE_MILLIS_SHIFT) | startSec;
    }

    static long getLastChangeMillis(long timestamp) {
        return (timestamp >>> LAST_CHANGE_MILLIS_SHIFT) & LAST_CHANGE_MILLIS_MAX;
    }

    static long getStartSeconds(long timestamp) {
        return timestamp & START_SECONDS_MAX;
    }

    static long getTimeInStateMillis(long timestamp, long nowMillis) {
        // now is capped like the stored value, so a saturated lastChange gives 0 instead of a
        // growing age. Example: lastChange 12000 and now 15500 give 3500.
        long cappedNow = Math.min(nowMillis, LAST_CHANGE_MILLIS_MAX);
        return Math.max(0, cappedNow - getLastChangeMillis(timestamp));
    }

    /**
     * Example: start 100 s and now 130500 ms give 130 - 100 = 30.
     */
    static long getRunTimeSeconds(long timestamp, long nowMillis) {
        long nowSeconds = Math.min(nowMillis / 1000L, START_SECONDS_MAX);
        return Math.max(0, nowSeconds - getStartSeconds(timestamp));
    }

    static long getLifetimeSeconds(long timestamp) {
        // The two fields have different resolutions, so the result may be off by one second.
        long lastChangeSeconds = getLastChangeMillis(timestamp) / 1000L;
        // Example: a start at 9900 ms is stored as 9 s and a change at 10100 ms reads as 10 s, so
        // 0.2 s shows as 1.
        return Math.max(0, lastChangeSeconds - getStartSeconds(timestamp));
    }

    static boolean isTombstoneExpired(long timestamp, long nowMillis) {
        return getTimeInStateMillis(timestamp, nowMillis) >= TOMBSTONE_RETENTION_MILLIS;
    }

    private static boolean isEncodableIdentity(int uid, int pid) {
        // A negative uid is rejected rather than masked, because masking to 31 bits would map it
        // onto another uid's identity.
        if (uid < 0 || pid <= 0) {
            return false; // Invalid identity; not stored.
        }
        if (pid > 0x3fffff) {
            // The key holds only 22 bits of pid.
            Slog.wtf("ProcessLifecycleInfoMap", "pid " + pid
                    + " exceeds the 22-bit key field; ignoring");
            return false;
        }
        return true;
    }

    private final Object mLock = new Object();

    // Writer-updated counters, changed only under mLock. mActiveCount is also read without it.
    private volatile int mActiveCount = 0;
    private int mTombstoneCount = 0;
    private int mSweepCursor = 0;

    // Performance metrics. Reader counters are updated without the writer lock, so LongAdder
    // spreads contention across cells and collects them only when read.
    private int mPerfHighWaterActiveCount = 0;

    private final LongAdder mPerfReadLookups = new LongAdder();
    private final LongAdder mPerfReadMisses = new LongAdder();
    private final LongAdder mPerfReadSpins = new LongAdder();
    private final LongAdder mPerfReadsWithSpins = new LongAdder();
    private final LongAdder mPerfReadYields = new LongAdder();
    private final LongAdder mPerfReadRetriesDueToMutation = new LongAdder();
    private final LongAdder mPerfReadProbes = new LongAdder();
    private final LongAdder mPerfReadLockEscalations = new LongAdder();
    private final AtomicInteger mPerfMaxSpinsInSingleRead = new AtomicInteger(0);
    private final AtomicInteger mPerfMaxReadProbes = new AtomicInteger(0);

    private long mPerfInserts = 0;
    private long mPerfUpdates = 0;
    private long mPerfNoopUpdates = 0;
    private long mPerfRemovals = 0;
    private long mPerfTombstoneReclaims = 0;
    private long mPerfTombstonesCompacted = 0;
    private long mPerfEmptySlotAllocations = 0;
    private long mPerfWriteProbes = 0;
    private int mPerfMaxWriteProbes = 0;
    private long mPerfSweepSlots = 0;
    private int mPerfMaxSweepSlots = 0;
    private int mPerfResizes = 0;
    private long mPerfLastResizeMillis = 0;
    private long mPerfInsertFailures = 0;
    private final LongAdder mPerfUpdateMisses = new LongAdder();

    private volatile boolean mCompaction = isCompactionEnabled();
    private volatile Table mTable = new Table(initialCapacity(mCompaction));

    /**
     * Shared process-identity encoding using unsigned fields:
     *  31 bits: UID
     *  22 bits: PID
     *  The upper bits stay zero so identities are non-negative.
     */
    static long makeIdentity(int uid, int pid) {
        // Example: uid 10000 and pid 1234 give (10000 << 22) | 1234 = 41943041234.
        return ((long) uid & 0x7fffffffL) << 22 | ((long) pid & 0x3fffffL);
    }

    /*
     * Key slot: an encoded process identity and lifecycle status. An empty slot has status zero.
     * EMPTY = 00, WRITING = 01, PUBLISHED = 10, TOMBSTONE = 11.
     *
     *  64 bits: [2 bits status][31 bits UID][22 bits PID][9 bits sequence]
     */
    static long composeKey(int status, int uid, int pid, int sequence) {
        // Status sits in bits 62 and 63, so PUBLISHED and TOMBSTONE keys are negative longs;
        // compare them through getStatus(), not by sign.
        long word = ((long) status & 0x3L) << 62;
        word |= (((long) uid & 0x7fffffffL) << 31);
        word |= ((long) pid & 0x3fffffL) << 9;
        return word | (sequence & 0x1ffL);
    }

    // Returns the key's UID and PID in the layout of makeIdentity().
    static long getIdentity(long key) {
        // Drops the sequence and the status. The remaining 53 bits are uid << 22 | pid, matching
        // makeIdentity().
        return (key >>> 9) & 0x1fffffffffffffL;
    }

    static int getStatus(long key) {
        return (int) ((key >>> 62) & 0x3L);
    }

    static int getUid(long key) {
        return (int) ((key >>> 31) & 0x7fffffffL);
    }

    static int getPid(long key) {
        return (int) ((key >>> 9) & 0x3fffffL);
    }

    static int getSeq(long key) {
        return (int) (key & SEQUENCE_MASK);
    }

    /** murmur3 finalizer over uid and pid. Returns a non-negative index seed. */
    static int hashUidPid(int uid, int pid) {
        int h = (uid * 31) ^ pid;
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        // Clearing the sign bit keeps the seed non-negative before callers mask it with the
        // capacity.
        return h & 0x7FFFFFFF;
    }

    private int spinWaitOrYield(int iters) {
        // Three-tier wait: spin (onSpinWait), then yield, then lock escalation.
        // This is bounded by MAX_READ_SPINS (see get()).
        mPerfReadSpins.increment();
        iters++;
        // Every sixteenth consecutive wait yields instead of spinning. With MAX_READ_SPINS at 128,
        // one lookup yields at most eight times.
        if (iters >= MAX_READ_YIELDS) {
            mPerfReadYields.increment();
            Thread.yield();
            iters = 0; // Start a new spin round after yielding.
        } else {
            Thread.onSpinWait();
        }
        return iters;
    }

    Table getTableForTest() {
        return mTable;
    }

    long lockedGetForTest(Table table, int uid, int pid, int startKey,
            boolean tombstonePresence) {
        return lockedGet(table, uid, pid, startKey, tombstonePresence, 0, 0);
    }

    // Inspection accessors for the current table.
    int getCapacity() {
        return mTable.mCapacity;
    }
    int getHashMask() {
        return mTable.mHashMask;
    }
    int getMaxOccupiedForRetention() {
        return mTable.mMaxOccupiedForRetention;
    }

    // MARK: Reader

    // Total spins on WRITING slots before a read falls back to the lock.
    private static final int MAX_READ_SPINS = 128;

    // Re-reads after a concurrent key change before a read falls back to the lock.
    private static final int MAX_READ_RETRIES = 128;

    // Consecutive spin waits before the reader yields its thread.
    private static final int MAX_READ_YIELDS = 16;

    /*
     * Lock-free lookup.
     * 1. Load the table snapshot once.
     * 2. Linear-probe from the hash seed with acquire key loads.
     * 3. EMPTY means absent. TOMBSTONE means absent unless tombstones are requested.
     * 4. Wait on a WRITING slot of this identity.
     * 5. Read the state between two key loads; if the key changed, read the slot again.
     * 6. Too many spins or retries fall back to lockedGet().
     * Table arrays are never reused, so a stale snapshot stays readable.
     * Returns the state, or -1 when absent.
     */
    long get(int uid, int pid, boolean includeTombstones) {
        if (!isEncodableIdentity(uid, pid)) {
            return -1L;
        }
        mPerfReadLookups.increment();
        // Capacity, mask and arrays must all come from this one snapshot. A newer table's larger
        // mask would index past the old arrays.
        Table table = mTable;
        long[] keys = table.mKeys;
        long[] states = table.mCurrentStates;
        int cap = table.mCapacity;
        int mask = table.mHashMask;
        int seed = hashUidPid(uid, pid);
        long identity = makeIdentity(uid, pid);
        int probe = 0;
        int retries = 0;
        int probes = 0;
        int spins = 0;
        while (probe < cap) {
            probes++;
            // seed + probe may wrap past Integer.MAX_VALUE. The mask keeps only the low bits, so
            // the index stays in range and the probe order is unchanged.
            int i = (seed + probe) & mask;
            int waitIters = 0;
            while (true) {
                // Acquire pairs with the writer's release publish. A PUBLISHED or TOMBSTONE key
                // seen here makes the state and timestamp stored before it visible.
                long key = (long) KEY_HANDLE.getAcquire(keys, i);
                int status = getStatus(key);
                if (status == STATUS_EMPTY) {
                    // Inserts never place an entry beyond the first EMPTY slot on its probe path,
                    // and compaction keeps every tombstone that a later entry still probes
                    // through, so EMPTY proves absence.
                    return recordReadMiss(probes, spins);
                }
                if (getIdentity(key) != identity) {
                    probe++;
                    break;
                }
                if (status == STATUS_TOMBSTONE) {
                    if (!includeTombstones) {
                        // Inserts revive an identity's own tombstone instead of taking a second
                        // slot, so the first slot with this identity is its only one, and a
                        // tombstone there means removed.
                        return recordReadMiss(probes, spins);
                    }
                } else if (status == STATUS_WRITING) {
                    // The spin budget is shared by every WRITING slot this lookup meets and is not
                    // reset per slot.
                    if (spins >= MAX_READ_SPINS) {
                        return lockedGet(table, uid, pid, i, includeTombstones, probes, spins);
                    }
                    spins++;
                    waitIters = spinWaitOrYield(waitIters);
                    continue;
                }
                long state = (long) STATE_HANDLE.getOpaque(states, i);
                // Keeps the state load ahead of the validating key reload. Without it the reload
                // could be satisfied first and miss a write that landed in between.
                VarHandle.loadLoadFence();
                // Every write to a slot advances its nine-bit sequence, so even a rewrite with the
                // same identity and status changes the key. A match with the acquire load above
                // means the state read in between belongs to that key.
                if (key == (long) KEY_HANDLE.getOpaque(keys, i)) {
                    recordReadMetrics(probes, spins);
                    return state;
                }
                mPerfReadRetriesDueToMutation.increment();
                if (retries >= MAX_READ_RETRIES) {
                    return lockedGet(table, uid, pid, i, includeTombstones, probes, spins);
                }
                retries++;
                // A retry restarts the spin and yield rhythm for this slot but keeps the lookup's
                // total spin count.
                waitIters = 0;
            }
        }
        return recordReadMiss(probes, spins);
    }

    // Re-reads one slot under the writer lock.
    private long lockedGet(Table table, int uid, int pid, int slot,
            boolean includeTombstones, int probes, int spins) {
        recordReadMetrics(probes, spins);
        mPerfReadLockEscalations.increment();
        boolean stillWriting;
        synchronized (mLock) {
            // Reads the caller's table snapshot, not mTable. Every writer goes from WRITING to
            // PUBLISHED before releasing mLock, so WRITING here is logged below.
            long key = (long) KEY_HANDLE.getOpaque(table.mKeys, slot);
            int status = getStatus(key);
            stillWriting = status == STATUS_WRITING;
            // The slot may have been freed or taken by another identity since the lock-free probe,
            // so the identity is checked again. No further slots are probed.
            if (!stillWriting && getIdentity(key) == makeIdentity(uid, pid)
                    && (status == STATUS_PUBLISHED || includeTombstones)) {
                return (long) STATE_HANDLE.getOpaque(table.mCurrentStates, slot);
            }
        }
        if (stillWriting) {
            Slog.e("ProcessLifecycleInfoMap", "Slot " + slot
                    + " still STATUS_WRITING under the monitor for uid=" + uid + " pid=" + pid);
        }
        mPerfReadMisses.increment();
        return -1L;
    }

    private long recordReadMiss(int probes, int spins) {
        recordReadMetrics(probes, spins);
        mPerfReadMisses.increment();
        return -1L;
    }

    private void recordReadMetrics(int probes, int spins) {
        mPerfReadProbes.add(probes);
        if (probes > 1) {
            recordMax(mPerfMaxReadProbes, probes);
        }
        if (spins > 0) {
            mPerfReadsWithSpins.increment();
            recordMax(mPerfMaxSpinsInSingleRead, spins);
        }
    }

    boolean contains(int uid, int pid) {
        return get(uid, pid, false) != -1L;
    }

    void clear() {
        boolean compaction = isCompactionEnabled();
        // Built before taking mLock to keep the monitor short. The compaction flag is re-read and
        // applied with the new table.
        Table newTable = new Table(initialCapacity(compaction));
        synchronized (mLock) {
            mCompaction = compaction;
            mTable = newTable;
            // Readers still holding the old table keep reading a consistent snapshot.
            mActiveCount = 0;
            mTombstoneCount = 0;
            mSweepCursor = 0;
            mPerfHighWaterActiveCount = 0;
        }
    }

    void resetPerformanceCounters() {
        synchronized (mLock) {
            mPerfReadLookups.reset();
            mPerfReadMisses.reset();
            mPerfReadSpins.reset();
            mPerfReadsWithSpins.reset();
            mPerfReadYields.reset();
            mPerfReadRetriesDueToMutation.reset();
            mPerfReadProbes.reset();
            mPerfReadLockEscalations.reset();
            mPerfMaxSpinsInSingleRead.set(0);
            mPerfMaxReadProbes.set(0);

            mPerfInserts = 0;
            mPerfUpdates = 0;
            mPerfNoopUpdates = 0;
            mPerfRemovals = 0;
            mPerfTombstoneReclaims = 0;
            mPerfTombstonesCompacted = 0;
            mPerfEmptySlotAllocations = 0;
            mPerfWriteProbes = 0;
            mPerfMaxWriteProbes = 0;
            mPerfSweepSlots = 0;
            mPerfMaxSweepSlots = 0;
            mPerfResizes = 0;
            mPerfLastResizeMillis = 0;
            mPerfInsertFailures = 0;
            mPerfUpdateMisses.reset();
            mPerfHighWaterActiveCount = mActiveCount;
        }
    }

    // LongAdder.sum() is not a point-in-time snapshot, so counters that pair must be sampled
    // quiesced.
    long getReadLookups() {
        return mPerfReadLookups.sum();
    }

    long getReadMisses() {
        return mPerfReadMisses.sum();
    }

    long getReadSpins() {
        return mPerfReadSpins.sum();
    }

    long getReadsWithSpins() {
        return mPerfReadsWithSpins.sum();
    }

    long getReadYields() {
        return mPerfReadYields.sum();
    }

    long getReadRetriesDueToMutation() {
        return mPerfReadRetriesDueToMutation.sum();
    }

    long getReadProbes() {
        return mPerfReadProbes.sum();
    }

    int getMaxSpinsInSingleRead() {
        return mPerfMaxSpinsInSingleRead.get();
    }

    // recordReadMetrics only tracks maxima above one probe, but every lookup visits at least
    // one slot, so any lookup implies a maximum of at least one.
    int getMaxReadProbes() {
        int max = mPerfMaxReadProbes.get();
        boolean hasLookups = mPerfReadLookups.sum() > 0;
        return Math.max(max, hasLookups ? 1 : 0);
    }

    long getReadLockEscalations() {
        return mPerfReadLockEscalations.sum();
    }

    long getInserts() {
        synchronized (mLock) {
            return mPerfInserts;
        }
    }

    long getUpdates() {
        synchronized (mLock) {
            return mPerfUpdates;
        }
    }

    long getNoopUpdates() {
        synchronized (mLock) {
            return mPerfNoopUpdates;
        }
    }

    long getRemovals() {
        synchronized (mLock) {
            return mPerfRemovals;
        }
    }

    long getTombstoneReclaims() {
        synchronized (mLock) {
            return mPerfTombstoneReclaims;
        }
    }

    long getTombstonesCompacted() {
        synchronized (mLock) {
            return mPerfTombstonesCompacted;
        }
    }

    /**
     * Probes under mLock, so no slot is WRITING. Returns 0 when absent, when removed and
     * tombstones are not requested, and always while compaction is off.
     */
    long getTimestamp(int uid, int pid, boolean includeTombstones) {
        synchronized (mLock) {
            Table table = mTable;
            int seed = hashUidPid(uid, pid);
            long identity = makeIdentity(uid, pid);
            for (int probe = 0; probe < table.mCapacity; probe++) {
                int i = (seed + probe) & table.mHashMask;
                long key = (long) KEY_HANDLE.getOpaque(table.mKeys, i);
                int status = getStatus(key);
                if (status == STATUS_EMPTY) {
                    return 0;
                }
                if (getIdentity(key) == identity) {
                    if (status == STATUS_PUBLISHED
                            || (includeTombstones && status == STATUS_TOMBSTONE)) {
                        return (long) TIMESTAMP_HANDLE.getOpaque(table.mTimestamps, i);
                    }
                    return 0;
                }
            }
            return 0;
        }
    }

    long getEmptySlotAllocations() {
        synchronized (mLock) { return mPerfEmptySlotAllocations; }
    }
    long getWriteProbes() {
        synchronized (mLock) { return mPerfWriteProbes; }
    }
    int getMaxWriteProbes() {
        synchronized (mLock) { return mPerfMaxWriteProbes; }
    }
    long getSweepSlots() {
        synchronized (mLock) { return mPerfSweepSlots; }
    }
    int getResizes() {
        synchronized (mLock) { return mPerfResizes; }
    }
    int getMaxSweepSlots() {
        synchronized (mLock) { return mPerfMaxSweepSlots; }
    }
    long getInsertFailures() {
        synchronized (mLock) { return mPerfInsertFailures; }
    }
    long getUpdateMisses() {
        return mPerfUpdateMisses.sum();
    }
    int getTombstoneCount() {
        synchronized (mLock) { return mTombstoneCount; }
    }
    int getHighWaterActiveCount() {
        synchronized (mLock) { return mPerfHighWaterActiveCount; }
    }

    // Copies the current table's keys under the writer lock.
    long[] snapshotKeys() {
        // Allocated outside mLock at the largest possible size, since the capacity is known only
        // under the lock.
        long[] out = new long[MAX_CAPACITY];
        int length;
        synchronized (mLock) {
            Table t = mTable;
            length = t.mCapacity;
            System.arraycopy(t.mKeys, 0, out, 0, length);
        }
        // A longer array would hand trailing zeros (EMPTY) to callers as real slots.
        return length == MAX_CAPACITY ? out : Arrays.copyOf(out, length);
    }

    // MARK: Writer-facing operations

    /**
     * Inserts or resets the entry.
     * @return false if the identity cannot be encoded or the map is full.
     */
    boolean add(int uid, int pid, long requestedState, long nowMillis) {
        // Every non-sign bit is in the mask. A new entry returns 0 as its old state, which counts
        // as success.
        long result = updateInternal(uid, pid, Long.MAX_VALUE, requestedState, true, nowMillis);
        return result != -1L;
    }

    long updateAndGetOldState(int uid, int pid, long maskedStateUpdate, long statePatch,
            long nowMillis) {
        // Never inserts; returns -1 when no live entry exists.
        return updateInternal(uid, pid, maskedStateUpdate, statePatch, false, nowMillis);
    }

    /*
     * @param insert true inserts or resets an entry; false only updates a live entry.
     * @return the previous state (0 for a new entry), or -1 on failure.
     *
     *   1. Probe for a live entry of this identity (or its tombstone when inserting).
     *   2. On a miss while inserting, pick an expired tombstone of another identity, a retained
     *      tombstone, or the EMPTY slot that ended the probe.
     *   3. Apply applyMasked(old, mask, state); an unchanged update is counted as a no-op.
     *   4. Write the key as WRITING, then state and timestamp, then publish it as PUBLISHED.
     *   5. Only the first insert failure is logged.
     */
    private long updateInternal(int uid, int pid, long mask, long packedState, boolean insert,
            long nowMillis) {
        if (!isEncodableIdentity(uid, pid)) return -1L;
        // Bit 63 is cleared from both mask and patch before applyMasked; -1 is this class's result
        // for failure and absence.
        long modBits = mask & ProcessLifecycleInfo.MASK_ALL_BITS;
        long fullStateMod = packedState & ProcessLifecycleInfo.MASK_ALL_BITS;

        // Read compaction once; clear() may change it.
        boolean compaction = mCompaction;

        // Pre-allocate the grown table outside the writer monitor when this compacted insert will
        // cross the resize threshold.
        Table upcoming = null;
        Table current = mTable;
        // This check reads mTable and mActiveCount without the lock. The locked path uses the
        // table only if it is exactly double the capacity seen under the lock; otherwise growth
        // waits for a later insert.
        if (compaction && insert && current.mCapacity < MAX_CAPACITY
                && mActiveCount + 1 >= current.mResizeThreshold) {
            upcoming = new Table(current.mCapacity << 1);
        }

        long result;
        boolean logInsertFailure = false;
        int cap;
        synchronized (mLock) {
            Table table = mTable;
            cap = table.mCapacity;
            int hashMask = table.mHashMask;
            int seed = hashUidPid(uid, pid);
            long identity = makeIdentity(uid, pid);

            // All slot candidates use cap as "none".
            int matchSlot = cap; // live entry of this identity, or its tombstone when inserting
            int freeSlot = cap; // EMPTY slot that ended the probe
            int reuseSlot = cap; // tombstone of another identity that may be overwritten
            // first tombstone of another identity still inside its retention window
            int firstReservedTombstone = cap;

            int probes = 0;
            for (int probe = 0; probe < cap; probe++) {
                probes++;
                int i = (seed + probe) & hashMask;

                long key = (long) KEY_HANDLE.getOpaque(table.mKeys, i);
                int status = getStatus(key);

                if (status == STATUS_EMPTY) {
                    freeSlot = i;
                    break; // An EMPTY slot ends the probe sequence.
                }

                if (getIdentity(key) != identity) {
                    // Only the first tombstone of another identity is considered. With compaction
                    // off, tombstones carry no timestamp and are reusable at once.
                    if (status == STATUS_TOMBSTONE && insert && reuseSlot == cap) {
                        if (compaction && !isTombstoneExpired(
                                (long) TIMESTAMP_HANDLE.getOpaque(table.mTimestamps, i),
                                nowMillis)) {
                            if (firstReservedTombstone == cap) {
                                firstReservedTombstone = i;
                            }
                        } else {
                            reuseSlot = i;
                        }
                    }
                    continue;
                }

                // An insert takes this identity's own tombstone to revive it. An update stops here
                // with no match, so it never modifies a removed entry.
                if (status != STATUS_TOMBSTONE || insert) {
                    matchSlot = i;
                }
                break;
            }
            this.mPerfWriteProbes += probes;
            if (probes > this.mPerfMaxWriteProbes) {
                this.mPerfMaxWriteProbes = probes;
            }

            int slot;
            if (matchSlot == cap && insert) {
                slot = reuseSlot;
                if (slot == cap) {
                    // Overwrite a retained tombstone when there is no EMPTY slot, the table is
                    // at its retention cap, or the EMPTY slot lies too far past the tombstone.
                    if (firstReservedTombstone != cap && (freeSlot == cap
                            || mActiveCount + mTombstoneCount >= table.mMaxOccupiedForRetention
                            || ((freeSlot - firstReservedTombstone) & hashMask)
                            > MAX_RETENTION_DISPLACEMENT)) {
                        // The distance is masked, so it wraps. In a 1024-slot table, a reserved
                        // tombstone at 1022 and an EMPTY slot at 5 are 7 apart, within
                        // MAX_RETENTION_DISPLACEMENT, so the EMPTY slot is used.
                        slot = firstReservedTombstone;
                    } else {
                        slot = freeSlot;
                    }
                }
            } else {
                slot = matchSlot;
            }

            boolean published = false;
            if (slot == cap) {
                if (insert) {
                    // Only the first failure is logged; later ones are counted.
                    logInsertFailure = ++mPerfInsertFailures == 1;
                } else {
                    mPerfUpdateMisses.increment();
                }
                result = -1L;
            } else {
                long prevKey = (long) KEY_HANDLE.getOpaque(table.mKeys, slot);
                int prevStatus = getStatus(prevKey);
                // The sequence continues from whatever the slot last held, including a freed EMPTY
                // slot, so a reused slot never repeats the key it held just before.
                int nextSeq = (getSeq(prevKey) + 1) & SEQUENCE_MASK;

                boolean freshRegistration = prevStatus == STATUS_EMPTY
                        || prevStatus == STATUS_TOMBSTONE;
                // A compacted add() on a live entry re-baselines its start time and always writes,
                // even when the state is unchanged.
                boolean startResetter = compaction && insert && !freshRegistration;

                long oldFullState;
                if (freshRegistration) {
                    oldFullState = 0L;
                } else {
                    oldFullState = ((long) STATE_HANDLE.getOpaque(table.mCurrentStates,
                            slot));
                }
                long newFullState = ProcessLifecycleInfo.applyMasked(oldFullState,
                        modBits, fullStateMod);

                // A no-op leaves key, state and timestamp untouched and skips the sweep and resize
                // below; the old state is still returned.
                if (!freshRegistration && !startResetter && newFullState == oldFullState) {
                    mPerfNoopUpdates++;
                } else {
                    long newTimestamp;
                    if (!compaction) {
                        newTimestamp = 0;
                    } else if (freshRegistration) {
                        newTimestamp = packTimestamp(nowMillis, nowMillis / 1000L);
                    } else { // refresh existing timestamp
                        // lastChange is max-wins to resist clock backsteps; startSeconds is
                        // re-baselined only when an insert hits a live entry.
                        long oldTimestamp = (long) TIMESTAMP_HANDLE.getOpaque(table.mTimestamps,
                                slot);
                        long lastChangeMillis = Math.max(
                                getLastChangeMillis(oldTimestamp), nowMillis);
                        long startSeconds = startResetter
                                ? (nowMillis / 1000L)
                                : getStartSeconds(oldTimestamp);
                        newTimestamp = packTimestamp(lastChangeMillis, startSeconds);
                    }

                    // WRITING goes first. A reader that sees it waits, and a reader that already
                    // loaded the old key fails its re-check once this key lands.
                    long writeKey = composeKey(STATUS_WRITING, uid, pid, nextSeq);
                    KEY_HANDLE.setOpaque(table.mKeys,
                            slot, writeKey);

                    // Order the WRITING key before the new state and timestamp.
                    VarHandle.storeStoreFence();
                    STATE_HANDLE.setOpaque(table.mCurrentStates,
                            slot, newFullState);
                    if (compaction) {
                        TIMESTAMP_HANDLE.setOpaque(table.mTimestamps,
                                slot, newTimestamp);
                    }

                    if (freshRegistration) {
                        mActiveCount++;
                        if (mActiveCount > mPerfHighWaterActiveCount) {
                            mPerfHighWaterActiveCount = mActiveCount;
                        }
                        this.mPerfInserts++;
                        if (prevStatus == STATUS_TOMBSTONE) {
                            mTombstoneCount--;
                            this.mPerfTombstoneReclaims++;
                        } else {
                            this.mPerfEmptySlotAllocations++;
                        }
                    } else {
                        this.mPerfUpdates++;
                    }

                    long publishKey = composeKey(STATUS_PUBLISHED, uid, pid, nextSeq);
                    // The release store publishes the state and timestamp written above together
                    // with the key; get() acquires it.
                    KEY_HANDLE.setRelease(table.mKeys, slot, publishKey);

                    published = true;
                }
                result = oldFullState;
            }

            // Each published write either grows the table or runs one bounded tombstone sweep.
            if (compaction && published) {
                // mActiveCount already includes this insert. Updates and no-ops never have an
                // upcoming table, so only inserts grow the table.
                if (mActiveCount >= table.mResizeThreshold
                        && upcoming != null && upcoming.mCapacity == (cap << 1)) {
                    resizeLocked(table, upcoming, nowMillis);
                } else {
                    sweepLocked(table, nowMillis);
                }
            }
        }

        if (logInsertFailure) {
            Slog.e("ProcessLifecycleInfoMap", "Map full (" + cap + " slots); dropping uid=" + uid
                    + " pid=" + pid + ". Subsequent failures are counted in dumpsys, not logged.");
        }
        return result;
    }

    /*
     * @return the removed entry's state, or -1 if there was no live entry.
     */
    long removeAndGetFinalState(int uid, int pid, long nowMillis) {
        if (!isEncodableIdentity(uid, pid)) return -1L;
        long oldState = -1L;
        boolean underflow = false;

        boolean compact = mCompaction;
        synchronized (mLock) {
            Table table = mTable;
            int cap = table.mCapacity;
            int mask = table.mHashMask;
            int seed = hashUidPid(uid, pid);
            long identity = makeIdentity(uid, pid);

            int probes = 0;
            for (int probe = 0; probe < cap; probe++) {
                probes++;
                int i = (seed + probe) & mask;

                long key = (long) KEY_HANDLE.getOpaque(table.mKeys, i);
                int status = getStatus(key);

                if (status == STATUS_EMPTY) break;
                if (getIdentity(key) != identity) continue;
                // Only a live entry is removed. Its own tombstone ends the search because an
                // identity holds a single slot on its path.
                if (status == STATUS_TOMBSTONE) break;

                if (mActiveCount > 0) {
                    mActiveCount--;
                } else {
                    // Accounting is corrupt; logged after leaving the monitor.
                    underflow = true;
                }
                // Counted even with compaction off; then only a later insert that reuses the slot
                // lowers the count.
                mTombstoneCount++;
                this.mPerfRemovals++;
                oldState = ((long) STATE_HANDLE.getOpaque(table.mCurrentStates,
                        i));

                int oldSeq = getSeq(key);
                int nextSeq = (oldSeq + 1) & SEQUENCE_MASK;
                if (compact) {
                    // Stamp the removal time; lastChange never moves backwards.
                    long oldTimestamp = (long) TIMESTAMP_HANDLE.getOpaque(table.mTimestamps,
                            i);
                    long lastChangeMillis = Math.max(
                            getLastChangeMillis(oldTimestamp), nowMillis);
                    long startSeconds = getStartSeconds(oldTimestamp);
                    TIMESTAMP_HANDLE.setOpaque(table.mTimestamps,
                            i,
                            packTimestamp(lastChangeMillis, startSeconds));
                }
                // The slot becomes a tombstone rather than EMPTY so lookups of other identities
                // probing past it keep going. The timestamp store above is ordered before this
                // release.
                long deleteKey = composeKey(STATUS_TOMBSTONE, uid, pid, nextSeq);
                KEY_HANDLE.setRelease(table.mKeys, i, deleteKey);

                if (compact) sweepLocked(table, nowMillis);
                break;
            }
            this.mPerfWriteProbes += probes;
            if (probes > this.mPerfMaxWriteProbes) {
                this.mPerfMaxWriteProbes = probes;
            }
        }
        if (underflow) {
            Slog.e("ProcessLifecycleInfoMap", "Active count underflow removing uid=" + uid
                    + " pid=" + pid + "; map accounting is corrupt");
        }

        return oldState;
    }

    /*
     * Copies live entries and retained tombstones into newTable, then publishes it as mTable.
     */
    private void resizeLocked(Table oldTable, Table newTable, long nowMillis) {
        // Live entries first, so retained tombstones cannot crowd them out.
        for (int i = 0; i < oldTable.mCapacity; i++) {
            long key = (long) KEY_HANDLE.getOpaque(oldTable.mKeys, i);
            int status = getStatus(key);
            if (status == STATUS_PUBLISHED) {
                // The full new capacity is the probe limit. The old table had half as many slots,
                // so every live entry fits.
                rehashEntry(newTable, STATUS_PUBLISHED,
                        getUid(key), getPid(key), getSeq(key),
                        (long) STATE_HANDLE.getOpaque(oldTable.mCurrentStates, i),
                        (long) TIMESTAMP_HANDLE.getOpaque(oldTable.mTimestamps, i),
                        newTable.mCapacity);
            }
        }
        // Unexpired tombstones are kept while below the retention cap and near their home slot.
        int tombstones = 0;
        // Example: growing 1024 to 2048 slots with 461 live entries leaves room for 1126 - 461 =
        // 665 tombstones.
        for (int i = 0; i < oldTable.mCapacity
                && mActiveCount + tombstones < newTable.mMaxOccupiedForRetention; i++) {
            long key = (long) KEY_HANDLE.getOpaque(oldTable.mKeys, i);
            if (getStatus(key) == STATUS_TOMBSTONE) {
                long timestamp = (long) TIMESTAMP_HANDLE.getOpaque(
                        oldTable.mTimestamps, i);
                if (!isTombstoneExpired(timestamp, nowMillis)
                        && rehashEntry(newTable, STATUS_TOMBSTONE,
                        getUid(key), getPid(key), getSeq(key),
                        (long) STATE_HANDLE.getOpaque(oldTable.mCurrentStates, i),
                        timestamp,
                        MAX_REHASH_TOMBSTONE_PROBES)) {
                    tombstones++;
                }
            }
        }
        // Expired tombstones and dropped tombstones both count as compacted.
        mPerfTombstonesCompacted += mTombstoneCount - tombstones;
        mTombstoneCount = tombstones;
        // The cursor referred to the old table's slots.
        mSweepCursor = 0;

        mPerfResizes++;
        mPerfLastResizeMillis = Math.max(mPerfLastResizeMillis, nowMillis);
        // Publish last: a racing lock-free reader keeps its current (still valid,
        // never-recycled) snapshot table; new snapshots already see a full newTable.
        mTable = newTable;
    }

    /**
     * Uses plain array stores. Only resizeLocked calls this, on a table readers cannot see until
     * the volatile mTable write. Sequences carry over unchanged.
     */
    private static boolean rehashEntry(Table newTable, int status,
            int uid, int pid, int seq, long state, long timestamp, int probeLimit) {
        int seed = hashUidPid(uid, pid);
        int mask = newTable.mHashMask;
        long[] keys = newTable.mKeys;
        for (int probe = 0; probe < probeLimit; probe++) {
            int i = (seed + probe) & mask;
            if (getStatus(keys[i]) != STATUS_EMPTY) continue;
            newTable.mCurrentStates[i] = state;
            newTable.mTimestamps[i] = timestamp;
            keys[i] = composeKey(status, uid, pid, seq);
            return true;
        }
        return false;
    }

    /*
     * Turns a tombstone back into an EMPTY slot, bumping its sequence.
     */
    private void freeTombstoneLocked(Table table, int i, long key) {
        // The EMPTY key zeroes uid and pid but keeps an advanced sequence for the next write to
        // continue. Since stored pids are positive, identity zero never matches a lookup.
        int nextSeq = (getSeq(key) + 1) & SEQUENCE_MASK;
        KEY_HANDLE.setRelease(table.mKeys, i,
                composeKey(STATUS_EMPTY, 0, 0, nextSeq));
        mTombstoneCount--;
        this.mPerfTombstonesCompacted++;
    }

    private void sweepLocked(Table table, long nowMillis) {
        if (mTombstoneCount == 0) return;

        int mask = table.mHashMask;
        // At the retention cap, both the larger budget and the age rule in
        // compactClusterBeforeLocked free space faster.
        boolean underPressure = mActiveCount + mTombstoneCount >= table.mMaxOccupiedForRetention;
        int budget = underPressure ? SWEEP_SLOTS_PER_WRITE_UNDER_PRESSURE : SWEEP_SLOTS_PER_WRITE;

        // Resume at the carried cursor so successive bounded writes still cover the table.
        int cursor = mSweepCursor & mask;
        int visited = 0;
        // visited also counts the backward walks, so one call may touch far more slots than its
        // budget.
        for (int step = 0; step < budget; step++) {
            visited++;
            long key = (long) KEY_HANDLE.getOpaque(table.mKeys, cursor);
            // Clusters are compacted only from their EMPTY end. Walking backwards from there,
            // every later entry's probe path is seen before any tombstone it passes through, and
            // nothing past the EMPTY slot probes back across it.
            if (getStatus(key) == STATUS_EMPTY) {
                // An EMPTY slot ends the cluster before it, which can be compacted backwards.
                visited += compactClusterBeforeLocked(table, cursor, nowMillis);
                if (mTombstoneCount == 0) {
                    cursor = (cursor + 1) & mask;
                    break;
                }
            }
            cursor = (cursor + 1) & mask;
        }
        mSweepCursor = cursor;
        this.mPerfSweepSlots += visited;
        if (visited > this.mPerfMaxSweepSlots) {
            this.mPerfMaxSweepSlots = visited;
        }
    }

    /*
     * Walks backwards from the slot before fromIndex, up to 256 slots or the previous EMPTY
     * slot, and frees tombstones that have expired, or that are old enough while the table is
     * at its retention cap. A tombstone is kept while a later slot of the cluster still needs it
     * on its probe path (aliveDisp >= 0).
     * Returns the number of slots visited, including the EMPTY slot that ended the walk.
     */
    private int compactClusterBeforeLocked(Table table, int fromIndex,
            long nowMillis) {
        int mask = table.mHashMask;

        int index = (fromIndex - 1) & mask;
        int aliveDisp = -1;

        int visited = 0;
        // The 256-slot cap bounds the work per EMPTY slot; slots further back wait for a later
        // pass.
        while (visited < 256) {
            long key = (long) KEY_HANDLE.getOpaque(table.mKeys, index);
            int status = getStatus(key);
            if (status == STATUS_EMPTY) return visited + 1;

            // aliveDisp counts how many more slots back the probe path of an entry already passed
            // still reaches. An entry at slot 10 with home slot 7 sets it to 3, so tombstones at
            // 9, 8 and 7 are kept; at slot 6 it is -1 again. Kept tombstones extend it too,
            // because lookups that include tombstones must still reach them.
            if (status != STATUS_TOMBSTONE || aliveDisp >= 0) {
                aliveDisp = Math.max(
                        aliveDisp,
                        ((index - (hashUidPid(getUid(key), getPid(key)) & mask)) & mask));
            } else {
                long timestamp = (long) TIMESTAMP_HANDLE.getOpaque(
                        table.mTimestamps, index);
                long timeInState = getTimeInStateMillis(timestamp, nowMillis);
                // Age runs from the last change, which removal stamps. Under pressure, a tombstone
                // only MIN_TOMBSTONE_AGE_MILLIS old may be freed.
                boolean delete = timeInState >= TOMBSTONE_RETENTION_MILLIS
                        || (timeInState >= MIN_TOMBSTONE_AGE_MILLIS
                        && mActiveCount + mTombstoneCount >= table.mMaxOccupiedForRetention);
                if (delete) {
                    freeTombstoneLocked(table, index, key);
                } else {
                    int disp = (index - (hashUidPid(getUid(key), getPid(key)) & mask))
                            & mask;
                    aliveDisp = Math.max(aliveDisp, disp);
                }
            }

            aliveDisp--;
            index = (index - 1) & mask;
            visited++;
        }
        return visited;
    }

    // Compaction is currently off.
    private static boolean isCompactionEnabled() {
        // While this returns false, mCompaction stays false. The table keeps LEGACY_CAPACITY,
        // timestamps stay 0, and no sweep or resize runs.
        return false;
    }

    private static int initialCapacity(boolean compaction) {
        return compaction ? INITIAL_CAPACITY : LEGACY_CAPACITY;
    }

    void dump(IndentingPrintWriter ipw,
            ProcessLifecycleInfoNameIndex nameIndex) {
        boolean compact = mCompaction;
        // Three longs per entry, sized from an unlocked read. If the table grows before the lock
        // is taken, only what fits is collected, and the header reports how many are shown.
        long[] dumpEntries = new long[mTable.mCapacity * 3];
        int entryCount = 0;
        int capacity;
        long elapsedRealtime;
        int activeCount;
        int tombstoneCount;
        int perfHighWaterActiveCount;
        long perfInserts;
        long perfUpdates;
        long perfNoopUpdates;
        long perfRemovals;
        long perfReadLookups;
        long perfReadProbes;
        int perfMaxReadProbes;
        long perfReadSpins;
        long perfReadsWithSpins;
        int perfMaxSpinsInSingleRead;
        long perfReadYields;
        long perfReadRetriesDueToMutation;
        long perfReadLockEscalations;
        long perfReadMisses;
        long perfWriteProbes;
        int perfMaxWriteProbes;
        long perfInsertFailures;
        long perfUpdateMisses;
        long perfEmptySlotAllocations;
        long perfTombstoneReclaims;
        long perfTombstonesCompacted;
        long perfSweepSlots;
        int perfMaxSweepSlots;
        int perfResizes;
        long perfLastResizeMillis;
        synchronized (mLock) {
            Table table = mTable;
            capacity = table.mCapacity;
            for (int i = 0; i < table.mCapacity && entryCount < dumpEntries.length; i++) {
                long key =
                        (long) KEY_HANDLE.getOpaque(table.mKeys, i);
                if (getStatus(key) == STATUS_PUBLISHED) {
                    dumpEntries[entryCount] = key;
                    entryCount++;
                    dumpEntries[entryCount] = (long) STATE_HANDLE.getOpaque(
                            table.mCurrentStates, i);
                    entryCount++;
                    dumpEntries[entryCount] = (long) TIMESTAMP_HANDLE.getOpaque(
                            table.mTimestamps, i);
                    entryCount++;
                }
            }
            elapsedRealtime = SystemClock.elapsedRealtime();
            activeCount = mActiveCount;
            tombstoneCount = mTombstoneCount;

            perfHighWaterActiveCount = mPerfHighWaterActiveCount;
            perfInserts = mPerfInserts;
            perfUpdates = mPerfUpdates;
            perfNoopUpdates = mPerfNoopUpdates;
            perfRemovals = mPerfRemovals;
            perfWriteProbes = mPerfWriteProbes;
            perfMaxWriteProbes = mPerfMaxWriteProbes;
            perfInsertFailures = mPerfInsertFailures;
            perfUpdateMisses = mPerfUpdateMisses.sum();
            perfEmptySlotAllocations = mPerfEmptySlotAllocations;
            perfTombstoneReclaims = mPerfTombstoneReclaims;
            perfTombstonesCompacted = mPerfTombstonesCompacted;
            perfSweepSlots = mPerfSweepSlots;
            perfMaxSweepSlots = mPerfMaxSweepSlots;
            perfResizes = mPerfResizes;
            perfLastResizeMillis = mPerfLastResizeMillis;
        }
        // Resolve process names outside the map lock.
        Map<Long, String> nameByIdentity =
                nameIndex != null ? nameIndex.snapshotNamesByIdentity() : Collections.emptyMap();

        ipw.println("Active Process Lifecycle Info Entries (" + activeCount
                + " total"
                + ((entryCount / 3) < activeCount
                ? ", showing " + (entryCount / 3) : "")
                + "):");
        ipw.increaseIndent();
        for (int i = 0; i < entryCount; i += 3) {
            long key = dumpEntries[i];
            long cs = dumpEntries[i + 1];
            int uid = getUid(key);
            int pid = getPid(key);
            String processName = nameByIdentity.get(makeIdentity(uid, pid));
            if (processName == null) {
                processName = "unknown";
            }

            String extraInfo = "";
            if (compact) {
                long ts = dumpEntries[i + 2];
                extraInfo = " inStateMillis=" + getTimeInStateMillis(ts, elapsedRealtime)
                        + " runTimeSeconds=" + getRunTimeSeconds(ts, elapsedRealtime);
            }

            ipw.println("uid=" + uid + " pid=" + pid + " processName=" + processName + " "
                    + "state=0x" + Long.toHexString(cs) + " [" + ProcessLifecycleInfo.formatState(cs)
                    + extraInfo + "]");
        }
        ipw.decreaseIndent();

        // Reader counters are summed after the lock is released, so they do not come from the same
        // instant as the writer counters.
        perfReadLookups = mPerfReadLookups.sum();
        perfReadProbes = mPerfReadProbes.sum();
        perfReadSpins = mPerfReadSpins.sum();
        perfReadsWithSpins = mPerfReadsWithSpins.sum();
        perfReadYields = mPerfReadYields.sum();
        perfReadRetriesDueToMutation = mPerfReadRetriesDueToMutation.sum();
        perfReadLockEscalations = mPerfReadLockEscalations.sum();
        perfReadMisses = mPerfReadMisses.sum();
        perfMaxReadProbes = getMaxReadProbes();
        perfMaxSpinsInSingleRead = mPerfMaxSpinsInSingleRead.get();

        ipw.println();
        ipw.println("Process Lifecycle Info Map Performance Metrics:");
        ipw.increaseIndent();

        StringBuilder sb = new StringBuilder();
        sb.append("Capacity=").append(capacity)
                .append(" Active=").append(activeCount)
                .append(" HighWater=").append(perfHighWaterActiveCount)
                .append(" Tombstones=").append(tombstoneCount)
                .append(compact ? (" Resizes=" + perfResizes
                        + " LastResizeMillis=" + perfLastResizeMillis) : "");
        ipw.println(sb.toString());

        long totalOps = perfInserts + perfUpdates + perfNoopUpdates + perfRemovals
                + perfUpdateMisses + perfInsertFailures;
        double avgReadProbes = perfReadLookups > 0 ? (double) perfReadProbes / perfReadLookups
                : 0.0;
        double avgWriteProbes = totalOps > 0 ? (double) perfWriteProbes / totalOps : 0.0;

        ipw.println("Reader Stats: lookups=" + perfReadLookups
                + " misses=" + perfReadMisses
                + " avgProbes=" + String.format(Locale.US, "%.2f", avgReadProbes)
                + " maxProbes=" + perfMaxReadProbes
                + " readsWithSpins=" + perfReadsWithSpins
                + " totalSpins=" + perfReadSpins
                + " maxSpins=" + perfMaxSpinsInSingleRead
                + " yields=" + perfReadYields
                + " retries=" + perfReadRetriesDueToMutation
                + " lockEscalations=" + perfReadLockEscalations);

        ipw.println("Writer Stats: inserts=" + perfInserts
                + " (fresh=" + perfEmptySlotAllocations
                + ", reused=" + perfTombstoneReclaims + ")"
                + " updates=" + perfUpdates
                + " noops=" + perfNoopUpdates
                + " removals=" + perfRemovals
                + " compacted=" + perfTombstonesCompacted
                + " avgProbes=" + String.format(Locale.US, "%.2f", avgWriteProbes)
                + " maxProbes=" + perfMaxWriteProbes
                + " insertFailures=" + perfInsertFailures
                + " updateMisses=" + perfUpdateMisses
                + " sweepSlots=" + perfSweepSlots
                + " maxSweepSlots=" + perfMaxSweepSlots);
        ipw.decreaseIndent();
    }

    // Slot arrays of one table generation and the thresholds derived from its capacity. Resize
    // and clear() replace the table; its arrays are never reused.
    static final class Table {
        final int mCapacity;
        final int mHashMask;
        final int mResizeThreshold;         // Resize when Active reaches Load * Capacity.
        final int mMaxOccupiedForRetention; // See ProcessLifecycleInfoMap.RETENTION_CAP_PERCENT.
        final long[] mKeys;
        final long[] mCurrentStates;
        final long[] mTimestamps;

        /**
         * capacity must be a power of two for mHashMask to select slots; 1024, 2048 and 4096 all
         * are. At 1024 the resize threshold is 460 and the retention cap 563; at 2048 they are 921
         * and 1126.
         */
        Table(int capacity) {
            this.mCapacity = capacity;
            mHashMask = capacity - 1;
            mResizeThreshold = capacity * ProcessLifecycleInfoMap.RESIZE_LOAD_PERCENT / 100;
            mMaxOccupiedForRetention =
                    capacity * ProcessLifecycleInfoMap.RETENTION_CAP_PERCENT / 100;

            // Zero-filled arrays start every slot EMPTY with sequence 0.
            mKeys = new long[capacity];
            mCurrentStates = new long[capacity];
            mTimestamps = new long[capacity];
        }
    }
}
