/*
 * Starts MyService on two kinds of broadcast. On boot completion it starts the service with BOOT
 * and BOOT_CHECK only when BOOT_CHECK is stored true, and while DEBUG_CHECK is set it shows a
 * toast for either outcome. Any broadcast carrying a SERVICE_STATUS extra is forwarded to the
 * service with that status and no SUB_STATUS. The two checks are independent, so one broadcast can
 * trigger both.
 */
package com.jp.ssipa.ecoctl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){

        	SharedPreferences prefs = context.getSharedPreferences("pref_settings", Context.MODE_PRIVATE);
        	boolean boot_state = prefs.getBoolean("BOOT_CHECK", false);
        	if( boot_state )
        	{
	        	if( prefs.getBoolean("DEBUG_CHECK", false) )
	        	{
	            	Toast.makeText(context, R.string.toast_boot, Toast.LENGTH_SHORT).show();
	        	}
                //サービスの起動
	    		Intent myIntent = new Intent(context, MyService.class);
	        	myIntent.putExtra("SERVICE_STATUS", "BOOT");
	        	myIntent.putExtra("SUB_STATUS", "BOOT_CHECK");
                // Started as a foreground service when ecoctlCommon.isOREO is set, the same choice
                // startMyService makes in MainActivity.
                if(ecoctlCommon.isOREO) {
                    context.startForegroundService(myIntent);//サービスの起動
                }else {
                    context.startService(myIntent);//サービスの起動
                }
        	}
        	else
        	{
	        	if( prefs.getBoolean("DEBUG_CHECK", false) )
	        	{
	            	Toast.makeText(context, R.string.toast_noboot, Toast.LENGTH_SHORT).show();
	        	}
            }
        }

        // This check runs for every received intent, including the boot broadcast, and copies only
        // SERVICE_STATUS across.
        if( intent.getStringExtra("SERVICE_STATUS") != null )
        {
    		Intent myIntent = new Intent(context, MyService.class);
        	myIntent.putExtra("SERVICE_STATUS", intent.getStringExtra("SERVICE_STATUS"));
            if(ecoctlCommon.isOREO) {
                context.startForegroundService(myIntent);//サービスの起動
            }else {
                context.startService(myIntent);//サービスの起動
            }
        }
    }
}
