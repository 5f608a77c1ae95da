/*
 * Runs MyService on a simulated phone: broadcasts, alarms, battery, Wi-Fi and usage events pass
 * through PhoneTest's delivery loop. Results are read from the radio state file, scheduled alarms,
 * auto-sync flags, notifications, toasts and preferences. Each test starts with SERVICE_CHECK on,
 * one calendar sync adapter, two Google accounts and only MARKED's calendar sync stored as
 * controlled. Screen-off tests step the off, on and delay timers one alarm at a time and check the
 * radio lines after each.
 */
package com.jp.ssipa.ecoctl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

import java.util.Collections;

public class MyServiceTest extends PhoneTest {
    static final Account MARKED = new Account("me@example.com", "com.google");
    static final Account OTHER = new Account("other@example.com", "com.google");
    static final String AUTHORITY = "com.android.calendar";

    /**
     * pref_synckey keys join account type, authority and account name with commas; only MARKED is
     * listed, so OTHER serves as the control.
     */
    @Before
    public void residentService() {
        prefs("pref_settings").edit().putBoolean("SERVICE_CHECK", true).commit();
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {new SyncAdapterType(AUTHORITY, "com.google", true, true)});
        shadowOf(AccountManager.get(app)).addAccount(MARKED);
        shadowOf(AccountManager.get(app)).addAccount(OTHER);
        prefs("pref_synckey").edit().putBoolean("com.google," + AUTHORITY + "," + MARKED.name, true).commit();
    }

    /**
     * Starts the service as at boot, then turns the screen off, which schedules the first off
     * alarm.
     */
    private void screenOffCycle() {
        start("BOOT", "SERVICE_CHECK");
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    private String text(int id) {
        return app.getString(id);
    }

    /**
     * Returns the active notification with the given id, or null; in these tests id 1 carries the
     * service's status icon and id 2 the rating notice.
     */
    private StatusBarNotification notification(int id) {
        for (StatusBarNotification n : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            if (n.getId() == id) return n;
        }
        return null;
    }

    @Test
    public void serviceCheckboxTurnsTheServiceOnAndOff() throws Exception {
        // Cleared preferences leave every setting at its default before the box is clicked.
        prefs("pref_settings").edit().clear().commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.service_check).performClick();
        // The click only records a start; deliver builds and starts the service.
        deliver();
        MyService s = service.get();
        assertEquals(text(R.string.toast_oncreate), ShadowToast.getTextOfLatestToast());
        assertEquals("EcoCtl", shadowOf(s).getLastForegroundNotification().getChannelId());
        // Starting with the screen on switches data on.
        assertEquals("data enabled\n", svc());
        assertFalse(shadowOf(s).isStoppedBySelf());

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Auto sync is switched off by hand so that the final check shows destruction switching it
        // back on.
        ContentResolver.setSyncAutomatically(MARKED, AUTHORITY, false);
        activity.findViewById(R.id.service_check).performClick();
        deliver();
        assertEquals(text(R.string.toast_ondestroy), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(s).isStoppedBySelf());
        // Stopping itself leaves the alarms scheduled; only destroy clears them.
        assertFalse(alarms().getScheduledAlarms().isEmpty());
        service.destroy();
        // Cleared so the @After step does not destroy the service a second time.
        service = null;
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(ContentResolver.getSyncAutomatically(MARKED, AUTHORITY));
    }

    @Test
    public void screenOffCycleSwitchesTheRadiosOffAndBackOn() throws Exception {
        screenOffCycle();
        // The off alarm disables data then Wi-Fi; the on alarm brings Wi-Fi back with data still
        // off; the delay alarm then enables data, and the next alarm starts the cycle again.
        assertEquals("TIMER_MOBILE_OFF", fireAlarm());
        assertEquals("data disabled\nwifi disabled\n", svc());
        assertEquals("TIMER_MOBILE_ON", fireAlarm());
        assertEquals("data disabled\nwifi enabled\n", svc());
        assertEquals("TIMER_MOBILE_DELAY_ON", fireAlarm());
        assertEquals("wifi enabled\ndata enabled\n", svc());
        assertEquals("TIMER_MOBILE_OFF", fireAlarm());
        assertEquals("data disabled\nwifi disabled\n", svc());
    }

    @Test
    public void unlockAndChargerStopTheCycleAndRestoreTheRadios() throws Exception {
        screenOffCycle();
        fireAlarm();
        // Unlocking during an off period brings Wi-Fi back at once and leaves data to a cancel
        // alarm, after which no alarm remains.
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals("data disabled\nwifi enabled\n", svc());
        assertEquals("TIMER_MOBILE_DELAY_CANCEL", fireAlarm());
        assertEquals("wifi enabled\ndata enabled\n", svc());
        assertNull(alarms().peekNextScheduledAlarm());

        // With a zero data delay, plugging in restores both radios directly and leaves no alarm.
        prefs("pref_settings").edit().putInt("DATADELAY_TIMER_INTERVAL", 0).commit();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        fireAlarm();
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("wifi enabled\ndata enabled\n", svc());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void chargingWithItsOptionAndTetheringKeepTheCycleFromStartingUntilTetheringEnds() throws Exception {
        prefs("pref_settings").edit().putInt("DATADELAY_TIMER_INTERVAL", 0).commit();
        // AC power with BATTERY_NW_CHECK unset keeps screen-off from scheduling any alarm; setting
        // that option to false lets the next screen-off start the cycle.
        plugged(BatteryManager.BATTERY_PLUGGED_AC);
        screenOffCycle();
        assertNull(alarms().peekNextScheduledAlarm());
        prefs("pref_settings").edit().putBoolean("BATTERY_NW_CHECK", false).commit();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNotNull(alarms().peekNextScheduledAlarm());

        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The set tethering flag blocks screen-off too; the later tether-state broadcast is enough
        // for the off alarm to be scheduled.
        MyService.tether_enable_now = true;
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(alarms().peekNextScheduledAlarm());
        broadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED"));
        assertEquals("TIMER_MOBILE_OFF", fireAlarm());
    }

    @Test
    public void dataComesBackEachCycleWhenWifiWasOff() throws Exception {
        // With Wi-Fi already off, the cycle switches only data and writes no Wi-Fi line.
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        screenOffCycle();
        fireAlarm();
        assertEquals("data disabled\n", svc());
        assertEquals("TIMER_MOBILE_ON", fireAlarm());
        assertEquals("data enabled\n", svc());
    }

    @Test
    public void excludedRunningProcessKeepsTheRadiosOn() throws Exception {
        ActivityManager.RunningAppProcessInfo nav = new ActivityManager.RunningAppProcessInfo("com.example.nav", 1, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(nav));
        // A running process whose package is marked in pref_excludekey keeps data on at the off
        // alarm, while the cycle keeps scheduling.
        prefs("pref_excludekey").edit().putBoolean("com.example.nav", true).commit();
        screenOffCycle();
        fireAlarm();
        assertEquals("data enabled\n", svc());
        assertEquals("TIMER_MOBILE_ON", fireAlarm());
    }

    @Test
    public void foregroundWatcherStoresTheFrontAppAndPausesForAnExcludedOne() throws Exception {
        prefs("pref_settings").edit().putBoolean("DEBUG_CHECK", true).commit();
        prefs("pref_exclude_fore_key").edit().putBoolean("com.example.game", true).commit();
        resumed("com.example.game");
        start("BOOT", "SERVICE_CHECK");
        // Real time has to pass for the watcher, and idling the looper then runs what it posted;
        // since the front app is the excluded game, a toast appears and notification 1 switches to
        // the pause icon.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.game", prefs("pref_settings").getString("FORE_AVTIVITY", ""));
        assertEquals(text(R.string.toast_exclude), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_pause_wt, notification(1).getNotification().getSmallIcon().getResId());
    }

    @Test
    public void addButtonsCommandStoresTheFrontAppTenSecondsLater() throws Exception {
        resumed("com.example.maps");
        start("ADD_SET_FORE_PKGNM", "ADD_SET_FORE_PKGNM");
        // At nine seconds nothing is stored yet; by eleven the front app is added with a toast, so
        // the delay lies between the two.
        Thread.sleep(9000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs("pref_exclude_fore_key").contains("com.example.maps"));
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs("pref_exclude_fore_key").getBoolean("com.example.maps", false));
        assertEquals("Add com.example.maps", ShadowToast.getTextOfLatestToast());
    }

    private void resumed(String pkg) {
        // Moves the clock a minute on and records a resume event stamped with the new time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setClass(pkg + ".Main").setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
    }

    @Test
    public void chargerSwitchesAutoSyncOfTheMarkedAccountsOnly() {
        // OTHER's auto sync is turned on to show that the service leaves unmarked accounts alone.
        ContentResolver.setSyncAutomatically(OTHER, AUTHORITY, true);
        start("BOOT", "SERVICE_CHECK");
        // Starting without a charger turns off auto sync of the marked account only.
        assertFalse(ContentResolver.getSyncAutomatically(MARKED, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(OTHER, AUTHORITY));
        shadowOf(app).clearBroadcastIntents();
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(ContentResolver.getSyncAutomatically(MARKED, AUTHORITY));
        // Index 0 is the power-connected broadcast itself, sent after the clear, so index 1 is the
        // service's own sync-status broadcast.
        assertEquals("COM.JP.SSIPA.ECOCTL_SYNCSTATUS_CHANGE", shadowOf(app).getBroadcastIntents().get(1).getAction());
    }

    private void wifi(NetworkInfo.State state) {
        // Builds a Wi-Fi NetworkInfo in the given state and broadcasts it as a network state
        // change.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        broadcast(new Intent("android.net.wifi.STATE_CHANGE").putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void wifiModeTurnsSyncOnAfterTheSyncDelay() throws Exception {
        // Only Wi-Fi sync is on, so the charger plays no part.
        prefs("pref_settings").edit().putBoolean("BATTERY_SYNC_CHECK", false).putBoolean("WIFI_SYNC_CHECK", true).commit();
        start("BOOT", "SERVICE_CHECK");
        wifi(NetworkInfo.State.CONNECTED);
        assertFalse(ContentResolver.getSyncAutomatically(MARKED, AUTHORITY));
        // Connecting schedules a sync-delay alarm; auto sync turns on only when that alarm fires.
        assertEquals("TIMER_SYNC_DELAY_ON", fireAlarm());
        assertTrue(ContentResolver.getSyncAutomatically(MARKED, AUTHORITY));

        wifi(NetworkInfo.State.CONNECTED);
        // Disconnecting turns sync off and leaves no delay alarm pending.
        wifi(NetworkInfo.State.DISCONNECTED);
        assertFalse(ContentResolver.getSyncAutomatically(MARKED, AUTHORITY));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void bothSyncOptionsNeedChargerAndWifiAndNeitherLeavesSyncOn() throws Exception {
        prefs("pref_settings").edit().putBoolean("WIFI_SYNC_CHECK", true).putInt("SYNCDELAY_TIMER_INTERVAL", 0).commit();
        // With USB power and a zero sync delay, sync stays off until Wi-Fi connects, then turns on
        // at once.
        plugged(BatteryManager.BATTERY_PLUGGED_USB);
        start("BOOT", "SERVICE_CHECK");
        assertFalse(ContentResolver.getSyncAutomatically(MARKED, AUTHORITY));
        wifi(NetworkInfo.State.CONNECTED);
        assertTrue(ContentResolver.getSyncAutomatically(MARKED, AUTHORITY));

        prefs("pref_settings").edit().putBoolean("BATTERY_SYNC_CHECK", false).putBoolean("WIFI_SYNC_CHECK", false).commit();
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        wifi(NetworkInfo.State.DISCONNECTED);
        // With both options off, losing the charger and Wi-Fi leaves auto sync as it was.
        assertTrue(ContentResolver.getSyncAutomatically(MARKED, AUTHORITY));
    }

    @Test
    public void manualSyncFromTheMenuRequestsTheMarkedAccounts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_manualsync);
        deliver();
        // One sync request goes to the marked account; the unmarked one gets no status at all.
        assertEquals(1, ShadowContentResolver.getStatus(MARKED, AUTHORITY).syncRequests);
        assertNull(ShadowContentResolver.getStatus(OTHER, AUTHORITY));
        assertEquals(text(R.string.toast_manualsync), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlocksCountTowardTheRatingNoticeUntilTheCountIsNegative() {
        prefs("pref_settings").edit().putInt("PLAYSTORE_CNT", 298).commit();
        start("BOOT", "SERVICE_CHECK");
        // Each unlock adds one to PLAYSTORE_CNT; reaching 300 posts notification 2, and the
        // PLAYSTOREOFF command removes it.
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(notification(2));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(300, prefs("pref_settings").getInt("PLAYSTORE_CNT", 0));
        assertNotNull(notification(2));
        start("PLAYSTOREOFF", null);
        assertNull(notification(2));

        // A negative count is left unchanged on unlock.
        prefs("pref_settings").edit().putInt("PLAYSTORE_CNT", -1).commit();
        start("BOOT", null);
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(-1, prefs("pref_settings").getInt("PLAYSTORE_CNT", 0));
    }

    @Test
    public void setSettingStoresItsBoolean() {
        // SET_SETTING writes the VALUEb boolean under the key given as sub-status.
        app.startService(new Intent(app, MyService.class).putExtra("SERVICE_STATUS", "SET_SETTING")
                .putExtra("SUB_STATUS", "DEBUG_CHECK").putExtra("VALUEb", true));
        deliver();
        assertTrue(prefs("pref_settings").getBoolean("DEBUG_CHECK", false));
    }
}
