/*
 * Folds five ints and one object into a hash by repeated multiply-by-31 and add; a null object
 * adds 0.
 */
package com.android.server.audio;

import java.util.Objects;

public abstract class MixFocusDomainResolver$MixLookupKey$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int m(int first, int second, int third, int fourth, int fifth, Object last) {
        return ((((((((first * 31) + second) * 31) + third) * 31) + fourth) * 31) + fifth) * 31 + Objects.hashCode(last);
    }
}
