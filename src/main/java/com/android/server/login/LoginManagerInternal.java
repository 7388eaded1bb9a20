/*
 * Empty abstract class that the login service's LocalService type extends, adding nothing.
 */
package com.android.server.login;

public abstract class LoginManagerInternal {}
