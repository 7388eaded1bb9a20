package com.android.server.audio;

import android.annotation.WorkerThread;
import android.media.AudioAttributes;
import android.media.AudioDeviceAttributes;

import java.util.List;
import java.util.Map;

/**
 * Object that reads values from a queue holding the audio routing state.
 */
@WorkerThread
class AudioRoutingCache$RoutingQueueReader extends
        AudioStateQueueReader<Map<AudioAttributes, List<AudioDeviceAttributes>>> {

}
