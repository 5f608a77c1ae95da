/*
 * Settings screen that loads switches and timer values from the pref_settings preferences in
 * onResume, binds them to check boxes and seek bars, and writes each change straight back. Every
 * write goes through set_SubSetting, which commits the value and, while service_check is set,
 * forwards the changed key to MyService through startMyService so the service can react. The
 * static fields mirror the stored values between these calls. Whether root-dependent options are
 * offered depends on the ecoctlCommon version flags and ecoctlCommon.isRoot(), and both onCreate
 * and onResume evaluate them. A rating prompt built by goGooglePlayStore opens when the stored
 * PLAYSTORE_CNT reaches ecoctlCommon.PlayStore_num.
 */
package com.jp.ssipa.ecoctl;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed with the notification permission request in onCreate; it only identifies
     * that request in a result callback.
     */
    static final int REQUEST_MULTI_PERMISSIONS = 101;
    /**
     * These static fields mirror pref_settings and last as long as the process, so service_check
     * may still hold a value from an earlier instance when onCreate runs; onResume reloads all of
     * them before the views are bound.
     */
    static boolean service_check = false;
	static boolean boot_check = false;
	static boolean debug_check = false;
	static boolean notify_check = false;
	static boolean data_nw_check = false;
    static boolean wifi_nw_check = false;
    static boolean battery_nw_check = false;
    static boolean data_nw_force_check = false;
    static boolean ap_sync_check = false;
    static boolean wifi_sync_check = false;
    static boolean battery_sync_check = false;
    /**
     * The three intervals are kept with any offset already added (off timer 30 to 180, delays 0 to
     * 30), while on_timer_interval_seek is a raw index from 0 to 11 into on_timer_title_list.
     */
    static int syncdelay_timer_interval = 15;
    static int datadelay_timer_interval = 15;
    static int off_timer_interval = 60;
    static int on_timer_interval_seek = 1;
    static int PlayStore_cnt = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        // Notification permission is requested at runtime only from API 33, and only when it is
        // not yet granted; the screen goes on building without waiting for the answer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            List<String> reqPermissions = new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                reqPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            if (!reqPermissions.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        reqPermissions.toArray(new String[0]),
                        REQUEST_MULTI_PERMISSIONS);
           }
        }
        // Data-related switches stay usable unless ecoctlCommon.isLOLLIPOP is set, in which case
        // the result of ecoctlCommon.isRoot() decides.
        boolean usable_data = true;
        if(ecoctlCommon.isLOLLIPOP){
            usable_data = ecoctlCommon.isRoot();
        }
        // From Q, Wi-Fi is switched only through root, so without it the Wi-Fi switch is forced off.
        boolean usable_wifi = true;
        if(ecoctlCommon.isQTART){
            usable_wifi = ecoctlCommon.isRoot();
        }
        // Unusable switches are stored as off so other readers of pref_settings see them off;
        // because set_SubSetting notifies the service when service_check is set, these writes may
        // also start MyService.
        if(!usable_data){
            set_SubSetting("SET", "DATA_NW_CHECK" , false);
            set_SubSetting("SET", "BATTERY_NW_CHECK" , false);
            set_SubSetting("SET", "DATA_NW_FORCE_CHECK", false);
        }
        if(!usable_wifi){
            set_SubSetting("SET", "WIFI_NW_CHECK" , false);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

        // The same usability checks are repeated because onResume runs on every return to the
        // screen and needs them as preference defaults and to enable the boxes.
        boolean usable_data = true;
        if (ecoctlCommon.isLOLLIPOP) {
            usable_data = ecoctlCommon.isRoot();
        }
        boolean usable_wifi = true;
        if (ecoctlCommon.isQTART) {
            usable_wifi = ecoctlCommon.isRoot();
        }
        SharedPreferences prefs = getSharedPreferences("pref_settings", MODE_PRIVATE);
        // The service box shows whether MyService is actually running, not a stored value, so the
        // SERVICE_CHECK key written by its listener is never read back here.
        service_check = isServiceRunning( "com.jp.ssipa.ecoctl.MyService");
        boot_check = prefs.getBoolean("BOOT_CHECK", false);
        notify_check = prefs.getBoolean("NOTIFY_CHECK", false);
        debug_check = prefs.getBoolean("DEBUG_CHECK", false);
        // Root-dependent flags default to whether their feature is usable, so a first run without
        // the needed access shows them off; BATTERY_SYNC_CHECK is the only sync flag that defaults
        // to true.
        data_nw_check = prefs.getBoolean("DATA_NW_CHECK", usable_data);
        wifi_nw_check = prefs.getBoolean("WIFI_NW_CHECK", usable_wifi);
        battery_nw_check = prefs.getBoolean("BATTERY_NW_CHECK", usable_data);
        data_nw_force_check = prefs.getBoolean("DATA_NW_FORCE_CHECK", usable_data);
        ap_sync_check = prefs.getBoolean("AP_SYNC_CHECK", false);
        battery_sync_check = prefs.getBoolean("BATTERY_SYNC_CHECK", true);
        wifi_sync_check = prefs.getBoolean("WIFI_SYNC_CHECK", false);
        on_timer_interval_seek = prefs.getInt("ON_TIMER_INTERVAL_SEEK", 1);
        off_timer_interval = prefs.getInt("OFF_TIMER_INTERVAL", 60);
        datadelay_timer_interval = prefs.getInt("DATADELAY_TIMER_INTERVAL", 15);
        syncdelay_timer_interval = prefs.getInt("SYNCDELAY_TIMER_INTERVAL", 15);
        PlayStore_cnt = prefs.getInt("PLAYSTORE_CNT", 0);
        // The prompt opens whenever the stored count is at or above ecoctlCommon.PlayStore_num;
        // its buttons write -1, 0 or -2 back, while dismissing it without a button leaves the
        // stored count unchanged.
        if(ecoctlCommon.PlayStore_num <= PlayStore_cnt){
            goGooglePlayStore();
        }
        CheckBox sw= findViewById( R.id.service_check );
        sw.setChecked(service_check);
        // Listeners are set again on each resume, and setOnClickListener replaces the previous one
        // on the same view, so handlers do not pile up.
        sw.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v){
                CheckBox chkBox= (CheckBox)v;
                service_check = chkBox.isChecked();
                set_SubSetting( "BOOT", "SERVICE_CHECK", service_check);
                //強制的に起動
                if(!service_check) {
                    startMyService("BOOT", "SERVICE_CHECK");
                }
            }
        });

        TextView txt= findViewById( R.id.textView_data );
        // The title tells which limit applies: the normal text when data switching is usable, a
        // Wi-Fi variant when only Wi-Fi switching is, and a third text when neither is.
        if(usable_data){
            txt.setText( (R.string.data_text_title) );
        }
        else{
            if(usable_wifi) {
                txt.setText((R.string.data_text_title_w));
            }
            else{
                txt.setText((R.string.data_text_title_x));
            }
        }

        CheckBox boot_state= findViewById( R.id.boot_check );
        boot_state.setChecked(boot_check);
        boot_state.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                CheckBox chkBox = (CheckBox) v;
                boot_check = chkBox.isChecked();
                set_SubSetting("SET", "BOOT_CHECK", boot_check);
            }
        });

        CheckBox notify_state= findViewById( R.id.notify_check );
        // When ecoctlCommon.isOREO is set the box is shown checked and locked without changing the
        // stored NOTIFY_CHECK; in that case startMyService uses startForegroundService, and a
        // foreground service always shows a notification.
        notify_state.setChecked(notify_check || ecoctlCommon.isOREO);
        notify_state.setEnabled(!ecoctlCommon.isOREO );
        notify_state.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                CheckBox chkBox = (CheckBox) v;
                notify_check = chkBox.isChecked();
                set_SubSetting("SET", "NOTIFY_CHECK", notify_check);
            }
        });

        LayoutInflater lInflater = LayoutInflater.from(MainActivity.this);
        LinearLayout myView;
        LinearLayout layout = findViewById(R.id.add_row);
//        最初に追加しといた <View/>を削除して、inflateしたviewを追加。
        if(ecoctlCommon.isLOLLIPOP && !isUsageStatsAllowed()) {
            layout.removeAllViews();
            myView = (LinearLayout) lInflater.inflate(R.layout.activity_main_usageaccess_row, null, false);
            Button btn = myView.findViewById(R.id.main_setting_btn);
            btn.setText(R.string.usageaccess_not_btn_title);
            btn.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
                }
            });
            TextView text = myView.findViewById(R.id.main_setting_txt);
            text.setText(R.string.usageaccess_help_txt);
            layout.addView(myView);
        }else{
            layout.removeAllViews();
        }

        CheckBox data_nw_state= findViewById( R.id.data_nw_check );
        // A box shows checked only when the stored flag is true and the feature is usable, and it
        // is disabled otherwise, so a stored true is kept in preferences but not shown.
        data_nw_state.setChecked(data_nw_check && usable_data);
        data_nw_state.setEnabled(usable_data);
        // Only the data and Wi-Fi boxes get the root suffix on their titles; the battery and
        // forced-data boxes are only disabled.
        if(!usable_data){
            data_nw_state.setText(getResources().getString(R.string.data_nw_check_title) + getResources().getString(R.string.check_title_root));
        }
        data_nw_state.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                CheckBox chkBox = (CheckBox) v;
                data_nw_check = chkBox.isChecked();
                set_SubSetting("SET", "DATA_NW_CHECK", data_nw_check);
            }
        });

        CheckBox wifi_nw_state= findViewById( R.id.wifi_nw_check );
        wifi_nw_state.setChecked(wifi_nw_check && usable_wifi);
        wifi_nw_state.setEnabled(usable_wifi);
        if(!usable_wifi){
            wifi_nw_state.setText(getResources().getString(R.string.wifi_nw_check_title) + getResources().getString(R.string.check_title_root));
        }
        wifi_nw_state.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                CheckBox chkBox = (CheckBox) v;
                wifi_nw_check = chkBox.isChecked();
                set_SubSetting("SET", "WIFI_NW_CHECK", wifi_nw_check);
            }
        });

        CheckBox battery_nw_state= findViewById( R.id.battery_nw_check );
        battery_nw_state.setChecked(battery_nw_check && usable_data);
        battery_nw_state.setEnabled(usable_data);
        battery_nw_state.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                CheckBox chkBox= (CheckBox)v;
                battery_nw_check = chkBox.isChecked();
                set_SubSetting("SET", "BATTERY_NW_CHECK", battery_nw_check);
            }
        });

        CheckBox data_nw_force_state= findViewById( R.id.data_nw_force_check );
        data_nw_force_state.setChecked(data_nw_force_check && usable_data);
        data_nw_force_state.setEnabled(usable_data);
        data_nw_force_state.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                CheckBox chkBox= (CheckBox)v;
                data_nw_force_check = chkBox.isChecked();
                set_SubSetting("SET", "DATA_NW_FORCE_CHECK", data_nw_force_check);
            }
        });

        CheckBox battery_sync_state= findViewById( R.id.battery_sync_check );
        battery_sync_state.setChecked(battery_sync_check);
        // Both sync boxes are locked while AP_SYNC_CHECK is set; this screen only reads that flag
        // and never changes it.
        battery_sync_state.setEnabled(!ap_sync_check);
        battery_sync_state.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                CheckBox chkBox= (CheckBox)v;
                battery_sync_check = chkBox.isChecked();
                // The two sync flags are sent to the service with SET_SYNC instead of SET as their
                // status.
                set_SubSetting("SET_SYNC", "BATTERY_SYNC_CHECK", battery_sync_check);
            }
        });

        CheckBox wifi_sync_state= findViewById( R.id.wifi_sync_check );
        wifi_sync_state.setChecked(wifi_sync_check);
        wifi_sync_state.setEnabled(!ap_sync_check);
        wifi_sync_state.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                CheckBox chkBox= (CheckBox)v;
                wifi_sync_check = chkBox.isChecked();
                set_SubSetting("SET_SYNC", "WIFI_SYNC_CHECK", wifi_sync_check);
            }
        });

        CheckBox debug_state= findViewById( R.id.debug_check );
        debug_state.setChecked(debug_check);
        debug_state.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                CheckBox chkBox= (CheckBox)v;
                debug_check = chkBox.isChecked();
                set_SubSetting("SET", "DEBUG_CHECK", debug_check);
            }
        });

        TextView on_timer= findViewById( R.id.on_timer_value );
        // The stored index picks the label directly, so it must stay within 0 to 11 and
        // on_timer_title_list must have at least 12 entries, or this throws
        // ArrayIndexOutOfBoundsException.
        on_timer.setText(getResources().getStringArray(R.array.on_timer_title_list)[on_timer_interval_seek]);

        SeekBar on_timer_seekbar= findViewById( R.id.on_timer_seekbar );
        on_timer_seekbar.setMax(11);  //0 - 11
        on_timer_seekbar.setProgress( on_timer_interval_seek );     // デフォルトの設定する
        // Only onStopTrackingTouch acts, so a value is snapped, shown and saved once per drag
        // rather than on every step, and the label does not follow the thumb while dragging.
        on_timer_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Step 1 and mod 1 keep any position from 0 to 11 and return it unchanged as the
                // index that both the label lookup and the stored value use.
                on_timer_interval_seek = seekBarCtl( seekBar, 0, 11, 1, R.id.on_timer_value, 0 , 1);
                set_SubSetting( "SET", "ON_TIMER_INTERVAL_SEEK", on_timer_interval_seek);
            }
        });

        TextView off_timer= findViewById( R.id.off_timer_value );
        off_timer.setText(Integer.toString( off_timer_interval ) + getResources().getString(R.string.off_timer_unit));

        SeekBar off_timer_seekbar= findViewById( R.id.off_timer_seekbar );
        // Progress 0 to 150 stands for 30 to 180 seconds; the stored value carries the +30 offset,
        // so the initial progress subtracts it again.
        off_timer_seekbar.setMax(150);  //30 - 180
        off_timer_seekbar.setProgress( off_timer_interval - 30 );     // デフォルトの設定する
        off_timer_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // With step 10 and add 30, progress 87 gives 87.9 / 10 = 8.79, truncated to 8, so
                // 80, and 110 is saved and shown.
                off_timer_interval = seekBarCtl( seekBar, 0, 150, 10, R.id.off_timer_value, 30 , 0);
                set_SubSetting( "SET", "OFF_TIMER_INTERVAL", off_timer_interval);
            }
        });

        TextView delay_timer= findViewById( R.id.delay_timer_value );
        delay_timer.setText(Integer.toString( datadelay_timer_interval ) + getResources().getString(R.string.off_timer_unit));

        SeekBar delay_timer_seekbar= findViewById( R.id.delay_timer_seekbar );
        delay_timer_seekbar.setMax(30);  //0 - 30
        // This bar has no offset, so progress equals the stored value.
        delay_timer_seekbar.setProgress( datadelay_timer_interval );     // デフォルトの設定する
        delay_timer_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Step 5 snaps down: progress 23 becomes 20 and is saved as 20, while 30 stays 30.
                datadelay_timer_interval = seekBarCtl( seekBar, 0, 30, 5, R.id.delay_timer_value, 0, 0);
                set_SubSetting( "SET", "DATADELAY_TIMER_INTERVAL", datadelay_timer_interval);
            }
        });

        TextView sync_timer= findViewById( R.id.delay_sync_value );
        sync_timer.setText(Integer.toString( syncdelay_timer_interval ) + getResources().getString(R.string.off_timer_unit));

        SeekBar sync_timer_seekbar= findViewById( R.id.delay_sync_seekbar );
        sync_timer_seekbar.setMax(30);  //0 - 30
        sync_timer_seekbar.setProgress( syncdelay_timer_interval );
        sync_timer_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same range and step as the data delay bar, but saved under
                // SYNCDELAY_TIMER_INTERVAL.
                syncdelay_timer_interval = seekBarCtl( seekBar, 0, 30, 5, R.id.delay_sync_value, 0, 0);
                set_SubSetting( "SET", "SYNCDELAY_TIMER_INTERVAL", syncdelay_timer_interval);
            }
        });
 	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true to consume the selection; unknown items fall through to
		// the superclass.
		switch (item.getItemId()) {
			case R.id.action_settings:
	            Intent intent = new Intent();
	            // Activities are addressed by package and class name strings, so renaming either
	            // class means changing these strings as well.
	            intent.setClassName("com.jp.ssipa.ecoctl","com.jp.ssipa.ecoctl.SettingActivity");
		        startActivity(intent);
				return true;

			case R.id.action_exclude_fore_settings:
			    Intent intent2 = new Intent();
		        Log.v("menu ", "action_exclude_fore_settings");
			    intent2.setClassName("com.jp.ssipa.ecoctl", "com.jp.ssipa.ecoctl.SettingExcludeForeActivity");
		        intent2.putExtra("PREF_KEY", "pref_exclude_fore_key");
		        startActivity(intent2);
			   return true;

			case R.id.action_manualsync:
                // Manual sync is sent whether or not service_check is set, and with a null
                // SUB_STATUS.
                startMyService("setSyncForRequest", null);
                return true;

			case R.id.action_rating:
                goGooglePlayStore();
                return true;

			// The version item is consumed without any action.
			case R.id.menu_version:
                return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Matches the fully qualified class name of each running service, so the caller must pass the
	 * full name; on newer Android versions getRunningServices lists only the app's own services,
	 * which is enough for this check.
	 */
	boolean isServiceRunning(String serviceName) {
		ActivityManager manager = (ActivityManager)getSystemService( ACTIVITY_SERVICE );
		List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices( Integer.MAX_VALUE );
		for (int i = 0, l = list.size(); i < l; ++i) {
			if (list.get( i ).service.getClassName().equals( serviceName )) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Snaps the bar's progress down to a multiple of step, clamps it to the bar's maximum and to
	 * min..max, moves the thumb there, then updates the label at value_id as mod selects. Adding
	 * 0.9 before the integer division still rounds down for whole progress values: with step 5,
	 * progress 14 gives 14.9 / 5 = 2.98, truncated to 2, so 10.
	 */
	public int seekBarCtl(SeekBar seekBar, int min, int max, int step, int value_id, int add, int mod) {
	    double work;
        int reuslt;
        work = seekBar.getProgress();
        work = work + 0.9;
        reuslt = ((int) (work / step)) * step;
        // The upper bounds are applied before the lower one, so if min exceeded max the result
        // would be min.
        if(seekBar.getMax() < reuslt){ //上限線・下限線ロジック
            reuslt = seekBar.getMax();
        }
        if(max < reuslt){
            reuslt = max;
        }
        if(reuslt < min){
            reuslt = min;
        }
        // The snapped value is written back so the thumb jumps to the saved position; this is the
        // value before any offset, because add is applied only afterwards.
        seekBar.setProgress(reuslt);

        TextView value_view= findViewById( value_id );
        // mod 0 shows the value plus add in seconds and returns that shifted value, so for the off
        // timer, progress 50 with add 30 returns 80; mod 1 returns the raw index into
        // on_timer_title_list; any other mod returns 0.
        if(mod == 0) {
            reuslt = reuslt + add;
            value_view.setText(Integer.toString(reuslt) + getResources().getString(R.string.off_timer_unit));
        }
        else if(mod == 1){
            value_view.setText(getResources().getStringArray(R.array.on_timer_title_list)[reuslt]);
        }
        else{
            reuslt=0;
        }

        return reuslt;
    }

    /**
     * commit writes synchronously, so the value is stored before MyService is started with
     * serviceName as SERVICE_STATUS and the key as SUB_STATUS; the service is only told while
     * service_check is true.
     */
    public void set_SubSetting(String serviceName, String subName, int reuslt){
        SharedPreferences prefs = getSharedPreferences("pref_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(subName, reuslt );
        editor.commit();
        //強制的に起動
        if(service_check) {
            startMyService(serviceName, subName);
        }
    }

    /**
     * Boolean counterpart of the int overload, with the same order of commit first and notify
     * second.
     */
    public void set_SubSetting(String serviceName, String subName, boolean reuslt){
        SharedPreferences prefs = getSharedPreferences("pref_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(subName, reuslt );
        editor.commit();
        //強制的に起動
        if(service_check) {
            startMyService(serviceName, subName);
        }
    }

    /**
     * SUB_STATUS may be null, as with manual sync; when ecoctlCommon.isOREO is set the start uses
     * startForegroundService, which requires the service to call startForeground soon after it
     * starts.
     */
    public void startMyService(String serviceStr, String serviceSubStr) {
        //強制的に起動
        Intent intent = new Intent(MainActivity.this, MyService.class);
        intent.putExtra("SERVICE_STATUS", serviceStr);
        intent.putExtra("SUB_STATUS", serviceSubStr);
        if(ecoctlCommon.isOREO) {
            startForegroundService(intent);//サービスの起動
        }else{
            startService(intent);//サービスの起動
        }
    }

    /**
     * Only MODE_ALLOWED counts as granted; any other mode, including MODE_DEFAULT, is treated as
     * not allowed.
     */
    public boolean isUsageStatsAllowed() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Shows a three-button rating prompt; each button stores a different PLAYSTORE_CNT (-1 for the
     * negative button, 0 for skip, -2 after opening the store page), and none of them updates the
     * in-memory PlayStore_cnt.
     */
    public void goGooglePlayStore(){
        final AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setIcon(  R.drawable.android_green );
        builder.setTitle( R.string.dialog_title );
        builder.setMessage( R.string.dialog_msg );
        builder.setNegativeButton( R.string.dialog_ng, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = getSharedPreferences("pref_settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("PLAYSTORE_CNT", -1);
                editor.commit();
            }
        } );
        builder.setNeutralButton( R.string.dialog_skip, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = getSharedPreferences("pref_settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("PLAYSTORE_CNT", 0);
                editor.commit();
            }
        } );
        builder.setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String app_url = "com.jp.ssipa.ecoctl";
                // The market scheme opens the app's page in a store app that handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+app_url));
                startActivity(intent);
                SharedPreferences pref = getSharedPreferences("pref_settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("PLAYSTORE_CNT", -2);
                editor.commit();
            }
        } );
        // show() does not block, so the PLAYSTOREOFF intent below is sent as soon as the dialog
        // appears, before any button is pressed.
        builder.show();

        //強制的に起動
        Intent intent = new Intent(MainActivity.this, MyService.class);
        intent.putExtra("SERVICE_STATUS", "PLAYSTOREOFF");
        if(ecoctlCommon.isOREO) {
            startForegroundService(intent);//サービスの起動
        }else{
            startService(intent);//サービスの起動
        }
    }

    /**
     * Shows an information dialog whose OK button only dismisses it.
     */
    public void securityPolicy(){
        final AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setIcon(  R.drawable.android_green );
        builder.setTitle( R.string.security_policy_title );
        builder.setMessage( R.string.security_policy_text );
        builder.setPositiveButton("OK", null);
        builder.show();
    }

}
