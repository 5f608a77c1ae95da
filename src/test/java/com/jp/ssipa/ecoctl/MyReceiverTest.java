/*
 * Checks that a boot-completed broadcast starts MyService through the shared delivery loop only
 * when BOOT_CHECK is stored, and otherwise shows the no-boot toast and leaves the service unbuilt.
 */
package com.jp.ssipa.ecoctl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MyReceiverTest extends PhoneTest {
    @Test
    public void bootStartsTheServiceOnlyWithBootCheck() {
        prefs("pref_settings").edit().putBoolean("DEBUG_CHECK", true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(service);
        assertEquals(app.getString(R.string.toast_noboot), ShadowToast.getTextOfLatestToast());

        prefs("pref_settings").edit().putBoolean("BOOT_CHECK", true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(service);
        // A boot start also stores SERVICE_CHECK as on, and the service keeps running.
        assertTrue(prefs("pref_settings").getBoolean("SERVICE_CHECK", false));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }
}
