/*
 * Checks that MyNotificationListener cancels a posted notification only while the package stored
 * as FORE_AVTIVITY in pref_settings is marked in pref_exclude_sync_key.
 */
package com.jp.ssipa.ecoctl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyNotificationListenerTest extends PhoneTest {
    @Test
    public void cancelsNotificationsOnlyWhileAMarkedAppIsInFront() {
        MyNotificationListener listener = Robolectric.setupService(MyNotificationListener.class);
        shadowOf(listener).addActiveNotification("com.example.chat", 7, new Notification());
        StatusBarNotification sbn = listener.getActiveNotifications()[0];
        prefs("pref_exclude_sync_key").edit().putBoolean("com.example.game", true).commit();

        prefs("pref_settings").edit().putString("FORE_AVTIVITY", "com.example.mail").commit();
        // The same notification, from a package that is neither front app, is posted twice; only
        // the stored front app differs, so that alone decides the cancellation.
        listener.onNotificationPosted(sbn);
        assertEquals(1, listener.getActiveNotifications().length);

        prefs("pref_settings").edit().putString("FORE_AVTIVITY", "com.example.game").commit();
        listener.onNotificationPosted(sbn);
        assertEquals(0, listener.getActiveNotifications().length);
    }
}
