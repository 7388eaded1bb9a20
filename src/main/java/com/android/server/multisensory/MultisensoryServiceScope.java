/*
 * Builds the audio scope first, then builds the default and remote players from its sonification
 * attributes, and wires a Bluetooth routing callback back into this object. The routing flag,
 * remote player load results and capabilities, and the per-uid session handle map are all accessed
 * under mLock, which the binder callbacks, the routing callback and the uid observer each take.
 * The session scope and active controller are volatile and start null. Playback records go into a
 * 100-entry ring buffer that dumping reads back as an array.
 */
package com.android.server.multisensory;

import android.annotation.NonNull;
import android.annotation.Nullable;
import android.app.ActivityManagerInternal;
import android.app.IActivityManager;
import android.content.pm.PackageManagerInternal;
import android.media.AudioManager;
import android.os.Trace;
import android.os.VibrationAttributes;
import android.os.multisensory.IMultisensoryPlayerCapabilitiesCallback;
import android.os.multisensory.IMultisensoryPlayerLoadCallback;
import android.util.Slog;
import android.util.SparseArray;

import com.android.internal.util.RingBuffer;
import com.android.server.LocalServices;
import com.android.server.multisensory.logging.MultisensoryPlaybackRecord;
import com.android.server.multisensory.playback.MultisensoryAudioScope;
import com.android.server.multisensory.playback.MultisensoryPlayerDefault;
import com.android.server.multisensory.playback.MultisensoryRemotePlayerScope;
import com.android.server.multisensory.playback.MultisensoryRemotePlayerScope$RemotePlayerListener;
import com.android.server.multisensory.playback.MultisensorySessionController;
import com.android.server.multisensory.playback.MultisensorySessionController$Callbacks;
import com.android.server.multisensory.playback.MultisensorySessionScope;
import com.android.server.multisensory.repository.MultisensoryRepository;

/**
 * Holds the audio routing, players and per-uid session handles used to play multisensory
 * effects.
 */
public class MultisensoryServiceScope {

    /**
     * Also prefixes trace section names, giving for example MultisensoryServiceScope#onLoad.
     */
    private static final String TAG = "MultisensoryServiceScope";

    public static final int[] sVibrationUsagesAllowed = {VibrationAttributes.USAGE_TOUCH,
            VibrationAttributes.USAGE_HARDWARE_FEEDBACK};

    //================================= Constants =================================
    public static final VibrationAttributes sTouchVibrationAttributes =
    		VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH);

    //================================= Fields =================================
    @NonNull
    private final MultisensoryPlayerDefault mDefaultPlayer;
    /**
     * Receives load results and capabilities from the two binder callbacks below, each applied
     * while holding mLock.
     */
    final MultisensoryRemotePlayerScope mRemotePlayerScope;
    @NonNull
    private final MultisensoryAudioScope mAudioScope;
    private final PackageManagerInternal mPackageManagerInternal;
    
    /**
     * Volatile, so a thread that reads it without mLock sees the latest assignment; it starts
     * null.
     */
    private volatile MultisensorySessionScope mSessionScope;
    private final IActivityManager mActivityManager;

    private volatile MultisensorySessionController mActiveSessionController;
    
    private boolean mUidObserverRegistered = false;
    
    //================================= Logging =================================
    private final RingBuffer<MultisensoryPlaybackRecord>
            mRecords =
            new RingBuffer<>(() -> null, MultisensoryPlaybackRecord[]::new, 100);

    
    /**
     * Initializes a new {@link MultisensoryServiceScope} instance.
     */
    MultisensoryServiceScope(
              @NonNull final MultisensoryRepository repository,
              final int defaultPlayerType, 
              final AudioManager audioManager, 
              final IActivityManager activityManager) {
    	this.mActivityManager = activityManager;
        mActivityManagerInternal =
                LocalServices.getService(ActivityManagerInternal.class);
        mPackageManagerInternal =
                LocalServices.getService(PackageManagerInternal.class);
        // Built before both players because they take its sonification audio attributes; its
        // routing callback runs onBluetoothRoutingChanged, which relies on mLock already being set
        // by the field initializers.
        mAudioScope = new MultisensoryAudioScope(audioManager, this::onBluetoothRoutingChanged);
        mDefaultPlayer =  new MultisensoryPlayerDefault(  
                defaultPlayerType, mAudioScope.getSonificationAudioAttributes());
        // The listener keeps a reference back to this scope, and the remote player shares the
        // static touch vibration attributes.
        mRemotePlayerScope =  new MultisensoryRemotePlayerScope(
        		new RemotePlayerListener(this), sTouchVibrationAttributes,
        		mAudioScope.getSonificationAudioAttributes());
        mSessionScope = null;
        mActiveSessionController = null;
    }
    
    private void onBluetoothRoutingChanged(final boolean isRoutedToBluetooth) {
        // Holding mLock orders the routing update against the remote player callbacks and the uid
        // observer, which use the same lock.
        synchronized (mLock) {
        	mAudioScope.setBluetoothAudioRouted(isRoutedToBluetooth);
            Slog.d(
                    TAG,
                    "Multisensory audio routing to Bluetooth changed: "
                            + isRoutedToBluetooth);
        }
    }
    
    //================================= Dump internals =================================
    @NonNull
    MultisensoryPlaybackRecord[] getPlaybackRecords() {
        // Holds at most 100 entries, the capacity the buffer was created with.
        return mRecords.toArray();
    }
    
    //================================= ExecutionScope =================================
    private final MultisensorySessionController mSessionControllerRouter =
            new MultisensorySessionController() {

            };

    private final MultisensorySessionController$Callbacks mSessionCallbacks =
            new MultisensorySessionController$Callbacks() {
           };

    /**
     * Binder callback for remote player loads; it stores the result code and handle for the load
     * token under mLock.
     */
    private final IMultisensoryPlayerLoadCallback mRemoteLoadCallback =
    		new IMultisensoryPlayerLoadCallback.Stub() {
                public void onLoadComplete(final long loadToken, final int loadResultCode,
                		final int loadedHandle) {
                    Trace.traceBegin(
                            Trace.TRACE_TAG_VIBRATOR, TAG + "#onLoad");
                    // The finally block ends the trace section even if storing the result throws,
                    // keeping begin and end paired.
                    try {
                        synchronized (mLock) {
                            mRemotePlayerScope.setLoadResultForToken(
                                    loadToken, loadResultCode, loadedHandle);
                        }
                    } finally {
                        Trace.traceEnd(Trace.TRACE_TAG_VIBRATOR);
                    }
                }
            };

    /**
     * Binder callback that stores a remote player's capabilities by player id under mLock, so this
     * cannot interleave with load results.
     */
    private final IMultisensoryPlayerCapabilitiesCallback mRemoteCapabilitiesCallback =
    		new IMultisensoryPlayerCapabilitiesCallback.Stub() {
    			 public void onCapabilitiesUpdated(final long playerId, final int capabilities) {
                     Trace.traceBegin(
                             Trace.TRACE_TAG_VIBRATOR, TAG + "#onCapabilitiesUpdated");
                     // As in the load callback, the finally block keeps traceBegin and traceEnd
                     // balanced.
                     try {
                         synchronized (mLock) {
                        	 mRemotePlayerScope
                                     .setCapabilitiesForPlayer(playerId, capabilities);
                         }
                     } finally {
                         Trace.traceEnd(Trace.TRACE_TAG_VIBRATOR);
                     }
                 }
            };

    /**
     * Single lock for this object's shared state; as a field initializer it exists before the
     * constructor body hands out the Bluetooth callback.
     */
    final Object mLock = new Object();

    /**
     * Keyed by uid and read by the uid observer while it holds mLock, so writers need the same
     * lock.
     */
    final SparseArray<Object> mSessionHandlesByUid =
            new SparseArray<>();
    
    /**
     * Receives this object during field initialization, before the constructor body runs; it
     * touches only mLock and mSessionHandlesByUid, both declared earlier and so already
     * initialized.
     */
    final MultisensoryServiceScope$MultisensoryUidObserver mUidObserver
    	= new MultisensoryServiceScope$MultisensoryUidObserver(this);
    
	/**
	 * Set in the constructor from LocalServices and, per its annotation, may be null.
	 */
	@Nullable
    private final ActivityManagerInternal mActivityManagerInternal;

    /**
     * Static nested class, so it reaches the scope through an explicit field rather than an
     * implicit outer reference.
     */
    private static final class RemotePlayerListener implements MultisensoryRemotePlayerScope$RemotePlayerListener {
        final MultisensoryServiceScope scope;

        RemotePlayerListener(MultisensoryServiceScope scope) {
            this.scope = scope;
        }
    }
}
