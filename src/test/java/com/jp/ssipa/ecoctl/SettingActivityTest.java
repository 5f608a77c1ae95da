/*
 * Checks SettingActivity's sync list: one row per syncable account and adapter pair, the marks it
 * stores on pause, the auto-sync boxes enabled by the top checkbox and forwarded to MyService, and
 * the account-access button. Each test opens the activity over two accounts and three adapter
 * types.
 */
package com.jp.ssipa.ecoctl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

public class SettingActivityTest extends PhoneTest {
    static final Account ME = new Account("me@example.com", "com.google");
    static final Account NOTES = new Account("notes", "com.example");
    /**
     * Row key format: account type, authority and account name joined by commas.
     */
    static final String MY_CALENDAR = "com.google,com.android.calendar,me@example.com";
    ActivityController<SettingActivity> controller;
    LinearLayout rows;

    @Before
    public void accounts() {
        shadowOf(AccountManager.get(app)).addAccount(ME);
        shadowOf(AccountManager.get(app)).addAccount(NOTES);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.android.calendar", "com.google", true, true),
                new SyncAdapterType("com.example.notes", "com.example", true, true),
                new SyncAdapterType("com.android.calendar", "com.example", true, true)});
        // Only ME with the calendar adapter and NOTES with the notes adapter are syncable; ME is
        // unsyncable for notes, NOTES has no setting for the calendar adapter, and neither of
        // those gets a row.
        ContentResolver.setIsSyncable(ME, "com.android.calendar", 1);
        ContentResolver.setIsSyncable(ME, "com.example.notes", 0);
        ContentResolver.setIsSyncable(NOTES, "com.example.notes", 1);
        // The static flag outlives the activity, so it is cleared before each build.
        SettingActivity.sync_auto_enable_check = false;
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        rows = controller.get().findViewById(R.id.sync_row);
    }

    private CheckBox box(int row, int id) {
        return rows.getChildAt(row).findViewById(id);
    }

    @Test
    public void listsSyncableAccountsOfEachAdapterTypeWithTheirDisplayNames() {
        // The calendar row shows a readable adapter name, the notes row shows account type and
        // authority, and both end with the account name in brackets.
        assertEquals(2, rows.getChildCount());
        assertEquals("\nGoogle Calendar\n[me@example.com]", ((TextView) rows.getChildAt(0).findViewById(R.id.sync_text_id)).getText().toString());
        assertEquals("\ncom.example\ncom.example.notes\n[notes]", ((TextView) rows.getChildAt(1).findViewById(R.id.sync_text_id)).getText().toString());
        // The sync-control checkbox text is the row's key.
        assertEquals(MY_CALENDAR, box(0, R.id.sync_check_syncctl).getText().toString());
    }

    @Test
    public void markedRowsReplaceTheStoredKeysOnPause() {
        // A stale key shows that pause rewrites the whole file rather than adding to it.
        prefs("pref_synckey").edit().putBoolean("gone,key,x", true).commit();
        box(0, R.id.sync_check_syncctl).performClick();
        controller.pause();
        assertEquals(1, prefs("pref_synckey").getAll().size());
        assertTrue(prefs("pref_synckey").getBoolean(MY_CALENDAR, false));
        assertEquals("SET_SYNC", shadowOf(app).getNextStartedService().getStringExtra("SERVICE_STATUS"));
    }

    @Test
    public void autoCheckboxesAreEnabledByTheTopCheckboxAndAskTheService() {
        // Auto boxes stay disabled until the top checkbox is ticked.
        assertFalse(box(0, R.id.sync_check_auto).isEnabled());
        controller.get().findViewById(R.id.sync_auto_enable_check).performClick();
        CheckBox auto = box(0, R.id.sync_check_auto);
        assertTrue(auto.isEnabled());
        auto.performClick();
        // Peek leaves the intent queued so that deliver can hand it to the service.
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals("setSyncForAutomatically", intent.getStringExtra("SERVICE_STATUS"));
        assertEquals(MY_CALENDAR, intent.getStringExtra("SYNCKEY"));
        assertTrue(intent.getBooleanExtra("STATUS", false));
        deliver();
        assertTrue(ContentResolver.getSyncAutomatically(ME, "com.android.calendar"));
        // After delivery the rows are rebuilt, so a new checkbox shows the changed auto-sync
        // state.
        assertNotSame(auto, box(0, R.id.sync_check_auto));
        assertTrue(box(0, R.id.sync_check_auto).isChecked());
    }

    @Test
    public void accountAccessButtonOpensTheAccountChooser() {
        LinearLayout row = controller.get().findViewById(R.id.add_row);
        row.findViewById(R.id.main_setting_btn).performClick();
        Intent chooser = AccountManager.newChooseAccountIntent(null, null, null, true, null, null, null, null);
        // Only the components are compared, since the chooser intent's extras depend on the
        // arguments.
        assertEquals(chooser.getComponent(), shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent());
    }
}
