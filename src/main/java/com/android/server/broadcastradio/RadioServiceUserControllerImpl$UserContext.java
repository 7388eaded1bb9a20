/*
 * Package-private interface declaring no methods, so any class may implement it.
 */
package com.android.server.broadcastradio;

interface RadioServiceUserControllerImpl$UserContext {

  }
