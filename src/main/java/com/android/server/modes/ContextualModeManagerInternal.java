/*
 * Interface declaring no methods, so implementing it adds no obligations.
 */
package com.android.server.modes;

public interface ContextualModeManagerInternal {}
