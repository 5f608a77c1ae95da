/*
 * Checks that updating MyWidget attaches a tap PendingIntent which, once sent and delivered, makes
 * MyService request a sync of the account marked in pref_synckey.
 */
package com.jp.ssipa.ecoctl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SyncAdapterType;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

public class MyWidgetTest extends PhoneTest {
    @Test
    public void updatePutsATapActionThatRequestsASync() throws Exception {
        Account account = new Account("me@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {new SyncAdapterType("com.android.contacts", "com.google", true, true)});
        prefs("pref_synckey").edit().putBoolean("com.google,com.android.contacts," + account.name, true).commit();

        // Creating the widget runs its update; deliver then runs any service start it caused.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyWidget.class, R.layout.widget_main);
        deliver();
        Intent click = new Intent(app, MyService.class).setAction("com.jp.ssipa.ecoctl.ACTION_MY_CLICK");
        // FLAG_NO_CREATE returns only an existing matching PendingIntent, so tap is non-null only
        // if the update registered this exact intent, and send throws otherwise.
        PendingIntent tap = PendingIntent.getService(app, 0, click, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // Passing true creates an empty status, so the count reads zero before any request.
        assertEquals(0, ShadowContentResolver.getStatus(account, "com.android.contacts", true).syncRequests);
        tap.send();
        deliver();
        assertEquals(1, ShadowContentResolver.getStatus(account, "com.android.contacts").syncRequests);
    }
}
