/*
 * Host stand-in (see README) for the device's thermal service, IThermalService: it keeps the
 * registered thermal event listeners, answers the current temperatures with the last reading of
 * each type, and delivers the host's throttling events to the listeners of their type.
 */
package com.google.android.connectivitythermalpowermanager.host;

import android.content.Context;
import android.os.CoolingDevice;
import android.os.IThermalEventListener;
import android.os.IThermalService;
import android.os.IThermalStatusListener;
import android.os.RemoteException;
import android.os.Temperature;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInThermalService extends IThermalService.Stub {
    /** Listeners and the temperature type each listens to, or null for every type. */
    private final Map<IThermalEventListener, Integer> mListeners = new ConcurrentHashMap<>();
    private final Map<Integer, Temperature> mTemperatures = new ConcurrentHashMap<>();
    private int mStatus = Temperature.THROTTLING_NONE;

    /** Installs a new thermal service as Context.THERMAL_SERVICE and returns it. */
    public static StandInThermalService install() {
        StandInThermalService service = new StandInThermalService();
        ShadowServiceManager.addBinderService(Context.THERMAL_SERVICE, IThermalService.class,
                service);
        return service;
    }

    /** A sensor of {@code type} reports {@code status} at {@code celsius}. */
    public void throttle(int type, int status, float celsius) throws RemoteException {
        Temperature temperature = new Temperature(celsius, type, "sensor" + type, status);
        mTemperatures.put(type, temperature);
        mStatus = mTemperatures.values().stream().mapToInt(Temperature::getStatus).max().orElse(0);
        for (Map.Entry<IThermalEventListener, Integer> listener : mListeners.entrySet()) {
            if (listener.getValue() == -1 || listener.getValue() == type) {
                listener.getKey().notifyThrottling(temperature);
            }
        }
    }

    @Override
    public boolean registerThermalEventListener(IThermalEventListener listener) {
        return mListeners.putIfAbsent(listener, -1) == null;
    }

    @Override
    public boolean registerThermalEventListenerWithType(IThermalEventListener listener, int type) {
        return mListeners.putIfAbsent(listener, type) == null;
    }

    @Override
    public boolean unregisterThermalEventListener(IThermalEventListener listener) {
        return mListeners.remove(listener) != null;
    }

    @Override
    public Temperature[] getCurrentTemperatures() {
        return mTemperatures.values().toArray(new Temperature[0]);
    }

    @Override
    public Temperature[] getCurrentTemperaturesWithType(int type) {
        Temperature temperature = mTemperatures.get(type);
        return temperature == null ? new Temperature[0] : new Temperature[] {temperature};
    }

    @Override
    public boolean registerThermalStatusListener(IThermalStatusListener listener) {
        return false;
    }

    @Override
    public boolean unregisterThermalStatusListener(IThermalStatusListener listener) {
        return false;
    }

    @Override
    public int getCurrentThermalStatus() {
        return mStatus;
    }

    @Override
    public CoolingDevice[] getCurrentCoolingDevices() {
        return new CoolingDevice[0];
    }

    @Override
    public CoolingDevice[] getCurrentCoolingDevicesWithType(int type) {
        return new CoolingDevice[0];
    }

    @Override
    public float getThermalHeadroom(int forecastSeconds) {
        return Float.NaN;
    }

    @Override
    public float[] getThermalHeadroomThresholds() {
        return new float[0];
    }
}
