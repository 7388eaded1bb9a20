/*
 * Immutable record of a subscriber's uid, pid and package summary, stored as its listener cookie
 * and printed by the manager's dump output.
 */
package com.android.server.uitree;

final class UiTreeManagerService$UiTreeManagerImpl$SubscriberCookie {
    final int mCallingPid;
    final int mCallingUid;
    final String mPackagesSummary;

    UiTreeManagerService$UiTreeManagerImpl$SubscriberCookie(int callingUid, int callingPid, String packagesSummary) {
        this.mCallingUid = callingUid;
        this.mCallingPid = callingPid;
        this.mPackagesSummary = packagesSummary;
    }
}
