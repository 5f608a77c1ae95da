/*
 * Drives the activity under Robolectric with two packages stored in the preference file named by
 * the PREF_KEY extra, then checks its help text and rows, that add starts a service, and that
 * delete removes the checked package's row and stored entry.
 */
package com.jp.ssipa.ecoctl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingExcludeForeActivityTest extends PhoneTest {
    @Test
    public void listsStoredAppsAddsThroughTheServiceAndDeletesCheckedOnes() {
        prefs("pref_exclude_fore_key").edit().putBoolean("com.example.game", true).putBoolean("com.example.maps", true).commit();
        Intent intent = new Intent(app, SettingExcludeForeActivity.class).putExtra("PREF_KEY", "pref_exclude_fore_key");
        SettingExcludeForeActivity activity = Robolectric.buildActivity(SettingExcludeForeActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.exclude_fore_settings_text_RVCAKE_help), ((TextView) activity.findViewById(R.id.exclude_fore_text_id)).getText().toString());
        LinearLayout rows = activity.findViewById(R.id.exclude_fore_row);
        // Three children means the two stored packages plus child 0, which the delete loop below
        // skips.
        assertEquals(3, rows.getChildCount());

        rows.findViewById(R.id.add_btn).performClick();
        assertEquals(app.getString(R.string.add_msg), ShadowToast.getTextOfLatestToast());
        // The add button's request reaches the service through the SERVICE_STATUS extra.
        assertEquals("ADD_SET_FORE_PKGNM", shadowOf(app).getNextStartedService().getStringExtra("SERVICE_STATUS"));

        for (int i = 1; i < rows.getChildCount(); i++) {
            CheckBox delete = rows.getChildAt(i).findViewById(R.id.check_delete);
            // Rows are matched by their checkbox text, so only the maps entry is checked.
            if (delete.getText().toString().equals("com.example.maps")) delete.performClick();
        }
        rows.findViewById(R.id.del_btn).performClick();
        // Deleting maps takes the rows from 3 to 2 and the stored entries from 2 to 1.
        assertEquals(2, rows.getChildCount());
        assertEquals(1, prefs("pref_exclude_fore_key").getAll().size());
        assertTrue(prefs("pref_exclude_fore_key").getBoolean("com.example.game", false));
    }
}
