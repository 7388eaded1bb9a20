/*
 * Empty abstract class with no members or behaviour.
 */
package com.android.server.media.projection;

public abstract class MediaProjectionManagerInternal {}
