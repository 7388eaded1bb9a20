/*
 * Holds a SharedMemory region and a ByteBuffer for a reader of type T; close frees the region
 * once, nulling it so later calls skip it, then drops the buffer.
 */
package com.android.server.audio;

import android.annotation.WorkerThread;
import android.os.SharedMemory;

import java.nio.ByteBuffer;

@WorkerThread
public abstract class AudioStateQueueReader<T> implements AutoCloseable {
    private SharedMemory mSharedMemory;
    private volatile ByteBuffer mBuffer;

    @Override
    public void close() {
        if (mSharedMemory != null) {
            mSharedMemory.close();
            mSharedMemory = null;
        }
        mBuffer = null;
    }
}
