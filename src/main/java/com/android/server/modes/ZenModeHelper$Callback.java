package com.android.server.modes;

/**
 * Abstract base with no members; subclasses supply the callbacks.
 */
public abstract class ZenModeHelper$Callback {
}
