/*
 * Gets the NR dual-connectivity interface from the QcRil factory and toggles it off and back on.
 * Each set must report success and each read must follow it, starting from enabled before any set.
 */
package com.google.android.powermanagernrdualconnectivityqcril;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.powermanagernrdualconnectivityinterface.PowerManagerNrDualConnectivityInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerManagerNrDualConnectivityQcrilTest {
    @Test
    public void setsAndReadsEndcThroughTheHook() {
        PowerManagerNrDualConnectivityInterface endc =
                PowerManagerNrDualConnectivityQcrilInterfaceFactory
                        .getPowerManagerNrDualConnectivityInterface(
                                RuntimeEnvironment.getApplication());
        assertTrue(endc.isNrDualConnectivityEnabled());
        assertTrue(endc.setNrDualConnectivityState(false));
        assertFalse(endc.isNrDualConnectivityEnabled());
        assertTrue(endc.setNrDualConnectivityState(true));
        assertTrue(endc.isNrDualConnectivityEnabled());
    }
}
