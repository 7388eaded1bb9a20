/*
 * Empty subclass of LoginManagerInternal that adds no members or behaviour.
 */
package com.android.server.login;

final class LoginManagerService$LocalService extends LoginManagerInternal {
}
