/*
 * Empty abstract class with no members or behaviour of its own.
 */
package com.android.server.modes;

public abstract class ZenModeHelper {}
