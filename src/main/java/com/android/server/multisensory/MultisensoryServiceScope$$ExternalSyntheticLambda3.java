package com.android.server.multisensory;

import com.android.server.multisensory.playback.MultisensoryRemotePlayerScope$RemotePlayerListener;

/**
 * Remote player listener that holds the scope it was created for.
 */
public final class MultisensoryServiceScope$$ExternalSyntheticLambda3 implements MultisensoryRemotePlayerScope$RemotePlayerListener {
    public final /* synthetic */ MultisensoryServiceScope scope;

    public MultisensoryServiceScope$$ExternalSyntheticLambda3(MultisensoryServiceScope multisensorysvc) {
        this.scope = multisensorysvc;
    }
}
