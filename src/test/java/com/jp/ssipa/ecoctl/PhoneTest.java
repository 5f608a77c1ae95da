/*
 * Shared base for the app's tests: resets the simulated phone and MyService's static state before
 * each test and acts as the system, routing started intents, broadcasts and alarms to a single
 * MyService instance built on first use. Tests call start, broadcast or fireAlarm, each ending in
 * deliver, and read the radio state file through svc.
 */
package com.jp.ssipa.ecoctl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;

/** The phone's part for the tests: its state, and the system delivering started services, broadcasts and alarms. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    /**
     * The path comes from SVC_STATE_FILE; if that variable is unset, new File(null) throws and the
     * class cannot load.
     */
    static final File SVC = new File(System.getenv("SVC_STATE_FILE"));
    Application app;
    /**
     * Null until the first MyService intent is delivered; later intents reuse the same instance.
     */
    ServiceController<MyService> service;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // Removes the state file left by an earlier test, so svc starts out empty.
        SVC.delete();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A sticky battery intent with plug value 0 means running on battery.
        plugged(0);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        // MyService's static fields survive between tests in the same runner, so each is set back
        // here.
        MyService.isScreenOn = true;
        MyService.keylock = false;
        MyService.timer_sw = false;
        MyService.wifi_enable_now = false;
        MyService.tether_enable_now = false;
        MyService.exclute_sw = true;
        MyService.forePackageName = MyService.forePackageName_old = "";
        MyService.sender_timer = MyService.sender_sync = null;
    }

    /** Stops the service's timers so that none reaches a later test. */
    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    void plugged(int plug) {
        // Sticky, so receivers registered later still read the current plug state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plug));
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    /** Starts MyService as the app's own components do, then delivers what it starts in turn. */
    MyService start(String status, String sub) {
        // SUB_STATUS may be null, as several tests pass it.
        app.startService(new Intent(app, MyService.class).putExtra("SERVICE_STATUS", status).putExtra("SUB_STATUS", sub));
        deliver();
        return service.get();
    }

    /** The system's part: each started-service intent goes to the one MyService instance. */
    void deliver() {
        // Drains posted work first so that starts it queues are recorded before the loop reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Starts aimed at other components are dropped.
            if (!intent.getComponent().equals(new ComponentName(app, MyService.class))) continue;
            if (service == null) service = Robolectric.buildService(MyService.class, intent).create();
            service.withIntent(intent).startCommand(0, 0);
            // Idling after each command lets services it started in turn join the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        deliver();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    /** Fires the next alarm: its broadcast reaches MyReceiver, which hands it to the service. */
    String fireAlarm() throws Exception {
        // Removes the next alarm from the schedule; if none is scheduled, the next line throws.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        String status = shadowOf(alarm.operation).getSavedIntent().getStringExtra("SERVICE_STATUS");
        alarm.operation.send();
        deliver();
        return status;
    }

    String svc() throws Exception {
        // Empty when the service has written no radio state.
        return SVC.exists() ? new String(Files.readAllBytes(SVC.toPath())) : "";
    }
}
