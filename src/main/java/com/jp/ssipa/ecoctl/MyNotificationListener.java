/*
 * Listens for posted and removed notifications and logs their package, id and text fields through
 * ecoctlCommon.dgLog. For each posted notification it reads the FORE_AVTIVITY string from
 * pref_settings and uses it as a key into the pref_exclude_sync_key preferences; when that entry
 * is true, the notification is cancelled. The decision rests only on that stored name, not on
 * which package posted the notification.
 */
package com.jp.ssipa.ecoctl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class MyNotificationListener extends NotificationListenerService {


    public MyNotificationListener() {
        super();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved( sbn );
        ecoctlCommon.dgLog("onNotificationRemoved ~  packageName: " + sbn.getPackageName() + " id: " + sbn.getId());
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted( sbn );
        Bundle extras = sbn.getNotification().extras;
        // Any of these extras may be absent and come back null, which the string concatenation
        // below logs as null.
        String title = extras.getString( "android.title" );
        CharSequence ctext = extras.getCharSequence( "android.text" );
        CharSequence ctextsub = extras.getCharSequence( "android.subText" );

        ecoctlCommon.dgLog("onNotificationPosted ~  packageName: " + sbn.getPackageName() + " id: " + sbn.getId() + " postTime: " + sbn.getPostTime() + " title: " + title + " text : " + ctext + " subText: " + ctextsub);

        SharedPreferences prefs = getSharedPreferences("pref_settings", MODE_PRIVATE);
        String fore_activity = prefs.getString("FORE_AVTIVITY", "");
        ecoctlCommon.dgLog("FORE_AVTIVITY:" + fore_activity);
        SharedPreferences prefs2 = getSharedPreferences("pref_exclude_sync_key", MODE_PRIVATE);
        boolean exclude_fore = prefs2.getBoolean(fore_activity, false);

        if(exclude_fore) {
            ecoctlCommon.dgLog("exclude fore");
            // The notification is cancelled in both forms, once by its key and once by package,
            // tag and id.
            super.cancelNotification(sbn.getKey());
            super.cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
        }
        else{
            ecoctlCommon.dgLog("not exclude fore");
        }

   }
}
