/*
 * Tests the process lifecycle controller with listeners that record each callback as a line. It
 * checks that start, change and death reach listeners according to their interest masks, that
 * unknown or invalid processes are rejected, and that throwing or unregistered listeners get no
 * further calls. Every registration uses Runnable::run as the executor, so callbacks run inline
 * and the assertions can follow the calls directly.
 */
package com.android.server.am.pli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProcessLifecycleInfoControllerTest {
    /**
     * getInstance hands every test the same controller, so tearDown clears it to keep
     * registrations and processes from leaking into the next test.
     */
    private final ProcessLifecycleInfoController mController =
            ProcessLifecycleInfoController.getInstance();

    /** Records each callback as a line. */
    private static class Recorder implements ProcessLifecycleInfoListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onProcessStarted(int uid, int pid, String processName, long initialState,
                long registrationTs) {
            calls.add("started " + pid + " " + processName);
        }

        @Override
        public void onLifecycleInfoChanged(int uid, int pid, long oldState, long newState,
                long changedMask, long changeTsMillis) {
            // The mask is written in hex so that expected lines can be built from values the
            // controller returns.
            calls.add("changed " + pid + " " + Long.toHexString(changedMask));
        }

        @Override
        public void onProcessDied(int uid, int pid, String processName, long finalState,
                long deathLogTsMillis) {
            calls.add("died " + pid + " " + Long.toHexString(finalState));
        }
    }

    @After
    public void tearDown() {
        mController.clear();
    }

    @Test
    public void dispatchesTheLifecycleToListenersByInterest() {
        Recorder freeze = new Recorder();
        Recorder fgs = new Recorder();
        // The two interest masks differ, so a freeze change should reach only the first listener.
        mController.registerListener(freeze, ProcessLifecycleInfo.BITS_FREEZE_STATE_ALL, Runnable::run);
        mController.registerListener(fgs, ProcessLifecycleInfo.BITS_FGS_ALL, Runnable::run);

        mController.onProcessStarted(10001, 42, "com.example", 0L);
        // This returns true because process 42 of uid 10001 was started on the line before.
        assertTrue(mController.setProcessFreezeState(10001, 42, true));
        long frozen = mController.getLifecycleInfo(10001, 42);
        assertEquals(ProcessLifecycleInfo.FREEZE_FROZEN, ProcessLifecycleInfo.unpackFreezeState(frozen));
        mController.onProcessDied(10001, 42, "com.example");

        // The change line carries only the freeze bits of the new state. The start and death lines
        // reach both listeners whatever their masks.
        assertEquals(List.of("started 42 com.example",
                "changed 42 " + Long.toHexString(ProcessLifecycleInfo.BITS_FREEZE_STATE_ALL & frozen),
                "died 42 " + Long.toHexString(frozen)), freeze.calls);
        // The freeze change is outside the other listener's interest.
        assertEquals(List.of("started 42 com.example", "died 42 " + Long.toHexString(frozen)),
                fgs.calls);
    }

    @Test
    public void updatesNeedAKnownProcessAndInvalidIdentitiesAreDropped() {
        Recorder recorder = new Recorder();
        // A mask of -1L has every bit set, so this recorder is interested in every change.
        mController.registerListener(recorder, -1L, Runnable::run);

        // Process 7 has not been started yet, so the update is refused.
        assertFalse(mController.setProcessFreezeState(10001, 7, true));
        // A uid of -1 and a pid of 0 are both dropped, which is why the recorder stays empty
        // below.
        mController.onProcessStarted(-1, 7, "bad", 0L);
        mController.onProcessStarted(10001, 0, "bad", 0L);
        assertTrue(recorder.calls.isEmpty());

        mController.onProcessStarted(10001, 7, "p", 0L);
        // Setting the same freeze state again finds the process but changes no bit.
        assertTrue(mController.setProcessFreezeState(10001, 7, false));
        // No change line appears because the call altered no bit.
        assertEquals(List.of("started 7 p"), recorder.calls);
    }

    @Test
    public void aListenerThatThrowsOrIsUnregisteredGetsNoMoreCalls() {
        Recorder kept = new Recorder();
        Recorder removed = new Recorder();
        // Only onProcessStarted is overridden to throw, so the failure happens on the first
        // dispatch.
        ProcessLifecycleInfoListener failing = new Recorder() {
            @Override
            public void onProcessStarted(int uid, int pid, String processName,
                    long initialState, long registrationTs) {
                throw new IllegalStateException("listener failure");
            }
        };
        mController.registerListener(kept, -1L, Runnable::run);
        mController.registerListener(removed, -1L, Runnable::run);
        mController.registerListener(failing, -1L, Runnable::run);
        // Registering again replaces the registration instead of adding one.
        mController.registerListener(kept, -1L, Runnable::run);
        // The count is 3, not 4, because kept was registered twice but counted once.
        assertEquals(3, mController.getListenerCount());

        mController.unregisterListener(removed);
        mController.onProcessStarted(10001, 9, "p", 0L);

        // The count goes from 3 to 2 when removed is unregistered, then to 1 when failing is
        // dropped after it throws.
        assertEquals(1, mController.getListenerCount());
        assertEquals(List.of("started 9 p"), kept.calls);
        assertTrue(removed.calls.isEmpty());
    }
}
