/*
 * The host run (see README): plays the device and Android for the app under Robolectric. It
 * installs the stand-ins, delivers BOOT_COMPLETED so that the app starts itself, then applies the
 * events of a text file, one per line, and prints what the app did in reply to each: broadcasts
 * it sent, services it started or stopped, requests that reached each stand-in, statsd atoms.
 *
 * Run: mvn -q test -Dtest=HostRun -Devents=stubs/sample-events.txt
 */
package com.google.android.connectivitythermalpowermanager.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DeviceConfig;
import android.util.StatsEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatsLog;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInTelephonyManager.class, StandInDeviceConfig.class})
public class HostRun {
    static final String NAMESPACE = "connectivity_thermal_power_manager";
    /** Log tags of the stand-ins, whose lines are the requests that reached them. */
    private static final Set<String> STAND_IN_TAGS =
            Set.of(GRilServiceStandIn.TAG, StandInTelephonyManager.TAG, "QcRilHook");

    private final Map<String, Consumer<String[]>> mEvents = new LinkedHashMap<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final List<Intent> mSent = new ArrayList<>();
    private Application mApp;
    private int mBroadcastsSeen;
    private int mLogsSeen;
    private int mAtomsSeen;

    @Test
    public void run() throws IOException {
        mApp = RuntimeEnvironment.getApplication();
        // Robolectric reports each broadcast's receivers on stderr: only the replies are printed.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        installStandIns(mApp);
        on("wifi", args -> send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_WIFI_STATE, "on".equals(args[0])
                        ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED)));
        on("config", args -> DeviceConfig.setProperty(NAMESPACE, args[0], args[1], false));
        on("wait", args -> shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(Long.parseLong(args[0]))));
        ThermalEvents.register(this);
        PowerEvents.register(this);

        apply("boot", () -> send(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events",
                "stubs/sample-events.txt")))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            Consumer<String[]> event = mEvents.get(words[0]);
            if (event == null) {
                throw new IllegalArgumentException("unknown event: " + line);
            }
            apply(line.trim(), () -> event.accept(Arrays.copyOfRange(words, 1, words.length)));
        }
        for (ServiceController<? extends Service> service : mServices.values()) {
            service.destroy();
        }
    }

    /** Installs what stands in for the device's services. */
    private void installStandIns(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                "com.google.android.grilservice", "com.google.android.grilservice.GRilService"),
                new GRilServiceStandIn());
    }

    /** Adds a host event: its name as the events file gives it, and what it does. */
    void on(String name, Consumer<String[]> event) {
        mEvents.put(name, event);
    }

    /** Sends a broadcast as the device does; it is not printed as the app's reply. */
    void send(Intent intent) {
        mSent.add(intent);
        mApp.sendBroadcast(intent);
    }

    private void apply(String line, Runnable event) {
        System.out.println("> " + line);
        event.run();
        settle();
    }

    /** Lets the app react, on the main looper and its own threads, and prints what it did. */
    private void settle() {
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            printReplies();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the services the app started and ends the ones it stopped, as Android does. */
    @SuppressWarnings("unchecked")
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            // Robolectric records a binding to another app's service (GRil) here too: not run.
            if (!mApp.getPackageName().equals(intent.getComponent().getPackageName())) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            System.out.println("  service started: " + name);
            if (!mServices.containsKey(name)) {
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                    mServices.put(name, Robolectric.buildService(cls, intent).create());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            mServices.get(name).withIntent(intent).startCommand(0, 0);
        }
        while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
            String name = intent.getComponent().getClassName();
            System.out.println("  service stopped: " + name);
            ServiceController<? extends Service> service = mServices.remove(name);
            if (service != null) {
                service.destroy();
            }
        }
    }

    private void printReplies() {
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        for (; mBroadcastsSeen < broadcasts.size(); mBroadcastsSeen++) {
            Intent intent = broadcasts.get(mBroadcastsSeen);
            if (mSent.stream().noneMatch(sent -> sent == intent)) {
                System.out.println("  broadcast: " + intent.getAction() + extras(intent));
            }
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; mLogsSeen < logs.size(); mLogsSeen++) {
            ShadowLog.LogItem item = logs.get(mLogsSeen);
            if (STAND_IN_TAGS.contains(item.tag)) {
                System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
        List<StatsEvent> atoms = ShadowStatsLog.getStatsEvents();
        for (; mAtomsSeen < atoms.size(); mAtomsSeen++) {
            System.out.println("  atom: " + atom(atoms.get(mAtomsSeen)));
        }
    }

    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String key : extras.keySet()) {
            text.append(' ').append(key).append('=').append(extras.get(key));
        }
        return text.toString();
    }

    /** An atom as the host prints it: its id, then its values. */
    public static String atom(StatsEvent event) {
        List<Object> fields = atomFields(event);
        return fields.get(0) + " " + fields.subList(1, fields.size());
    }

    /**
     * Reads an atom's id and values from its statsd encoding: an object of typed elements, the
     * timestamp and atom id first, each element perhaps followed by annotations.
     */
    public static List<Object> atomFields(StatsEvent event) {
        ByteBuffer buffer = ByteBuffer.wrap(event.getBytes(), 0, event.getNumBytes())
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.get();
        int elements = buffer.get();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < elements; i++) {
            byte typeAndAnnotations = buffer.get();
            values.add(value(buffer, typeAndAnnotations & 0x0F));
            for (int a = (typeAndAnnotations >> 4) & 0x0F; a > 0; a--) {
                buffer.get();
                value(buffer, buffer.get());
            }
        }
        return values.subList(1, values.size());
    }

    private static Object value(ByteBuffer buffer, int type) {
        switch (type) {
            case StatsEvent.TYPE_INT:
                return buffer.getInt();
            case StatsEvent.TYPE_LONG:
                return buffer.getLong();
            case StatsEvent.TYPE_FLOAT:
                return buffer.getFloat();
            case StatsEvent.TYPE_BOOLEAN:
                return buffer.get() != 0;
            case StatsEvent.TYPE_STRING:
                byte[] text = new byte[buffer.getInt()];
                buffer.get(text);
                return new String(text);
            default:
                throw new IllegalArgumentException("atom field of type " + type);
        }
    }
}
