/*
 * Hands out the cellular thermal interface by returning the shared CellularThermalGril instance
 * for the given context.
 */
package com.google.android.cellularthermalgril;

import android.content.Context;

import com.google.android.cellularthermalinterface.CellularThermalInterface;

public class CellularThermalGrilInterfaceFactory {
    public static CellularThermalInterface getCellularThermalInterface(
            Context context) {
        return CellularThermalGril.getInstance(context);
    }
}
