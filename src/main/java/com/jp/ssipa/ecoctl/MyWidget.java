/*
 * Forwards each widget update to MyService as an "ACTION_WIDGET_ONUPDATE" intent. From Oreo on it
 * is started as a foreground service, and before that as a plain service.
 */
package com.jp.ssipa.ecoctl;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class MyWidget extends AppWidgetProvider {
    @Override

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Intent intent = new Intent(context, MyService.class);
        intent.setAction("ACTION_WIDGET_ONUPDATE");
        if (ecoctlCommon.isOREO) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }


    }
}
