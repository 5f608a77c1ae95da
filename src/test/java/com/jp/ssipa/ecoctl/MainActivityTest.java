/*
 * Drives MainActivity against values stored in pref_settings and checks the checkbox and timer
 * labels shown at launch, what each click or released seek bar writes back, which service commands
 * it starts, the usage-access row, the menu, and the rating and policy dialogs. Each test builds a
 * fresh activity after editing preferences. Started services and activities are read from the
 * recording shadows and never delivered, so MyService itself does not run here.
 */
package com.jp.ssipa.ecoctl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

public class MainActivityTest extends PhoneTest {
    /**
     * Runs create, start and resume on a new instance, so it reads whatever preferences and system
     * state were set just before.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String label(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean checked(MainActivity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    /**
     * setProgress alone does not fire onStopTrackingTouch, so the listener is called directly, as
     * at the end of a drag.
     */
    private void release(MainActivity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Removes and returns the oldest recorded startService intent, or null when none is left.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void showsTheStoredSettings() {
        // The data checkbox has no stored key here yet shows checked, and debug shows unchecked,
        // so those are their defaults.
        prefs("pref_settings").edit().putBoolean("BOOT_CHECK", true).putBoolean("WIFI_NW_CHECK", false)
                .putBoolean("WIFI_SYNC_CHECK", true).putInt("ON_TIMER_INTERVAL_SEEK", 3).putInt("OFF_TIMER_INTERVAL", 90)
                .putInt("DATADELAY_TIMER_INTERVAL", 20).putInt("SYNCDELAY_TIMER_INTERVAL", 5).commit();
        MainActivity activity = launch();
        // No MyService is listed as running, so the service box is unchecked whatever is stored.
        assertFalse(checked(activity, R.id.service_check));
        assertTrue(checked(activity, R.id.boot_check));
        assertTrue(checked(activity, R.id.data_nw_check));
        assertFalse(checked(activity, R.id.wifi_nw_check));
        assertTrue(checked(activity, R.id.wifi_sync_check));
        assertFalse(checked(activity, R.id.debug_check));
        assertEquals(app.getString(R.string.data_text_title), label(activity, R.id.textView_data));
        // Seek step 3 is labelled 20 minutes; step 5 is labelled 45 minutes in a later test.
        assertEquals("20 min", label(activity, R.id.on_timer_value));
        assertEquals("90 s", label(activity, R.id.off_timer_value));
        assertEquals("20 s", label(activity, R.id.delay_timer_value));
        assertEquals("5 s", label(activity, R.id.delay_sync_value));
        // A stored 90 s gives bar progress 60, a 30 s offset between bar position and seconds.
        assertEquals(60, ((SeekBar) activity.findViewById(R.id.off_timer_seekbar)).getProgress());
    }

    @Test
    public void checkboxesStoreTheirStateAndTellARunningService() {
        MainActivity activity = launch();
        // Without a running service a click only stores its value and sends no command.
        activity.findViewById(R.id.debug_check).performClick();
        assertTrue(prefs("pref_settings").getBoolean("DEBUG_CHECK", false));
        assertNull(nextService());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyService.class);
        // Listing MyService as running makes the next activity check the service box and forward
        // clicks to the service.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        activity = launch();
        assertTrue(checked(activity, R.id.service_check));
        activity.findViewById(R.id.wifi_sync_check).performClick();
        assertTrue(prefs("pref_settings").getBoolean("WIFI_SYNC_CHECK", false));
        Intent intent = nextService();
        // Sync options send SET_SYNC with the changed key as sub-status; the boot option sends
        // plain SET.
        assertEquals("SET_SYNC", intent.getStringExtra("SERVICE_STATUS"));
        assertEquals("WIFI_SYNC_CHECK", intent.getStringExtra("SUB_STATUS"));
        activity.findViewById(R.id.boot_check).performClick();
        assertEquals("SET", nextService().getStringExtra("SERVICE_STATUS"));
    }

    @Test
    public void releasedSeekBarsSnapToTheirStepAndAreStored() {
        MainActivity activity = launch();
        // Progress 49 snaps down to 40, which with the 30 s offset is stored and shown as 70 s.
        release(activity, R.id.off_timer_seekbar, 49);
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.off_timer_seekbar)).getProgress());
        assertEquals("70 s", label(activity, R.id.off_timer_value));
        assertEquals(70, prefs("pref_settings").getInt("OFF_TIMER_INTERVAL", 0));
        release(activity, R.id.on_timer_seekbar, 5);
        assertEquals("45 min", label(activity, R.id.on_timer_value));
        assertEquals(5, prefs("pref_settings").getInt("ON_TIMER_INTERVAL_SEEK", 0));
        // The delay bar snaps 29 to 25, and the sync delay bar snaps 4 to 0, consistent with steps
        // of five.
        release(activity, R.id.delay_timer_seekbar, 29);
        assertEquals("25 s", label(activity, R.id.delay_timer_value));
        release(activity, R.id.delay_sync_seekbar, 4);
        assertEquals(0, prefs("pref_settings").getInt("SYNCDELAY_TIMER_INTERVAL", -1));
    }

    @Test
    public void usageAccessRowShowsOnlyWithoutUsageAccess() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_DEFAULT counts as no usage access, so the row gets its single button, which opens
        // the usage-access settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        MainActivity activity = launch();
        LinearLayout row = activity.findViewById(R.id.add_row);
        assertEquals(1, row.getChildCount());
        row.findViewById(R.id.main_setting_btn).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity = launch();
        // With access allowed the row stays empty.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.add_row)).getChildCount());
    }

    @Test
    public void menuItemsStartTheirScreensAndCommands() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_exclude_fore_settings);
        Intent exclude = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingExcludeForeActivity.class.getName(), exclude.getComponent().getClassName());
        // The exclude screen is told which preferences file to edit through PREF_KEY.
        assertEquals("pref_exclude_fore_key", exclude.getStringExtra("PREF_KEY"));
        shadowOf(activity).clickMenuItem(R.id.action_manualsync);
        assertEquals("setSyncForRequest", nextService().getStringExtra("SERVICE_STATUS"));
        shadowOf(activity).clickMenuItem(R.id.menu_version);
        // The version item starts neither a service nor an activity.
        assertNull(nextService());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.action_rating);
        // The rating item shows the dialog and also sends PLAYSTOREOFF to the service.
        assertEquals(app.getString(R.string.dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("PLAYSTOREOFF", nextService().getStringExtra("SERVICE_STATUS"));
    }

    /**
     * Stores a launch count, launches, presses one button of the rating dialog shown on start,
     * then checks the stored count and that only the positive button opened the market page.
     */
    private void rate(int count, int button, int stored) {
        prefs("pref_settings").edit().putInt("PLAYSTORE_CNT", count).commit();
        MainActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Button click handlers run through the main looper, so it is drained before preferences
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The default of 1 matches none of the expected values, so a missing key fails every case.
        assertEquals(stored, prefs("pref_settings").getInt("PLAYSTORE_CNT", 1));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(button == AlertDialog.BUTTON_POSITIVE, store != null && "market://details?id=com.jp.ssipa.ecoctl".equals(store.getDataString()));
    }

    @Test
    public void ratingDialogAtThreeHundredStoresEachButtonsAnswer() {
        // At 299 no dialog appears; 300 and 301 both show it.
        prefs("pref_settings").edit().putInt("PLAYSTORE_CNT", 299).commit();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Positive stores -2, neutral resets the count to 0 and negative stores -1.
        rate(300, AlertDialog.BUTTON_POSITIVE, -2);
        rate(300, AlertDialog.BUTTON_NEUTRAL, 0);
        rate(301, AlertDialog.BUTTON_NEGATIVE, -1);
    }

    @Test
    public void securityPolicyDialog() {
        // securityPolicy is called directly rather than from a menu.
        launch().securityPolicy();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.security_policy_title), dialog.getTitle());
        assertEquals(app.getString(R.string.security_policy_text), dialog.getMessage());
    }
}
