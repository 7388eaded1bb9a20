/*
 * Returns, as the NR dual connectivity interface, whatever
 * PowerManagerNrDualConnectivityQcril.getInstance gives for the caller's context.
 */
package com.google.android.powermanagernrdualconnectivityqcril;

import android.content.Context;

import com.google.android.powermanagernrdualconnectivityinterface.PowerManagerNrDualConnectivityInterface;

public class PowerManagerNrDualConnectivityQcrilInterfaceFactory {
    public static PowerManagerNrDualConnectivityInterface getPowerManagerNrDualConnectivityInterface(
            Context context) {
        return PowerManagerNrDualConnectivityQcril.getInstance(context);
    }
}
