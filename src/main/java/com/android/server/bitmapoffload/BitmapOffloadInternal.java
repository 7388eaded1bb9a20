/*
 * Abstract type declaring no members, so it cannot be instantiated directly.
 */
package com.android.server.bitmapoffload;

public abstract class BitmapOffloadInternal {

}
