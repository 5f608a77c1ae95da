/*
 * Runs a sticky background service that cycles Wi-Fi and mobile data off and on while the screen
 * is off or locked, and switches account auto-sync on and off by charging and Wi-Fi state. A
 * broadcast receiver turns screen, unlock, power, tethering and Wi-Fi events into self-sent
 * intents whose SERVICE_STATUS extra chooses what onStartCommand does. Alarms from setAlarmTimer
 * carry the TIMER_* statuses to MyReceiver, and onStartCommand handles those statuses to step the
 * cycle. Settings and the saved network states live in SharedPreferences and are copied into
 * static fields by setPref on every start command. A 2-second Timer watches the foreground app so
 * that listed apps or processes can pause the cycle, and displayNotify keeps the ongoing
 * notification and foreground state in step.
 */
package com.jp.ssipa.ecoctl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {

    /**
     * Drives the foreground-app poll started by setTimerFore; add_timer runs the one-shot delayed
     * capture for ADD_SET_FORE_PKGNM. Each is cancelled and replaced before a new schedule, so at
     * most one of each is pending.
     */
    Timer timer = null;
    Timer add_timer = null;
    private static final String ACTION_MY_CLICK = "com.jp.ssipa.ecoctl.ACTION_MY_CLICK";
    /**
     * Last alarms handed to AlarmManager. They are static so that a later call can cancel them.
     * sender_timer holds the single pending step of the off/on cycle, so scheduling any step
     * replaces the previous one. sender_sync holds the delayed auto-sync alarm (request code 9).
     */
    static PendingIntent sender_timer;
    static PendingIntent sender_sync;

    /**
     * Start of the next usage-events window in getForegroundAppList. It begins one minute before
     * class load, so the first query can still find a recent resume event.
     */
    private static long old_time = System.currentTimeMillis() - 60 * 1000;

    /**
     * Cached copy of the stored rating-prompt counter; a negative value stops counting and
     * prompting.
     */
    static int PlayStore_cnt = 0;

    /*　フォアグランドアプリ　*/
    static String forePackageName = "";
    /**
     * Package seen on the previous poll tick, so that the exclusion work runs only when the
     * foreground app changes.
     */
    static String forePackageName_old = "";

    /*　設定　*/
    /*　詳細設定　*/
    static boolean notify_check;    //　通知表示
    /**
     * Filled from pref_settings by setPref. Each start command reloads them, so a change written
     * by SET_SETTING takes effect at once.
     */
    static boolean boot_check;      //　起動時自動起動
    static boolean service_check;   //　常駐モード
    static boolean debug_check;     //　通知デバッグ
    static boolean data_nw_check;   //　データネットワーク
    static boolean wifi_nw_check;   //　WIFIネットワーク
    static boolean battery_nw_check;//　充電中ネットワーク
    static boolean data_nw_force_check;  //　データネットワーク強制OFF
    static boolean ap_sync_check;   //　自動AP自動同期
    static boolean battery_sync_check;   //　充電中自動同期
    static boolean wifi_sync_check;   //　Wifi接続中自動同期

    /**
     * Index into R.array.on_timer_value_list. on_timer_interval is parsed from that entry, so the
     * 600 here holds only until onCreate runs.
     */
    static int on_timer_interval_seek = 1;
    static int on_timer_interval = 600;              //　ON時間
    /**
     * All intervals are in seconds, because setAlarmTimer adds them to the clock with
     * Calendar.SECOND.
     */
    static int off_timer_interval = 60;          //　OFF時間
    static int datadelay_timer_interval = 15;  //　3G再有効時間
    static int syncdelay_timer_interval = 15;  //　Wifi再有効時間

    /*　補助動作　*/
    static boolean timer_sw;                //　タイマー動作中
    /**
     * Runtime flags the receiver and onStartCommand share. timer_sw is true only while an off/on
     * cycle is armed. exclute_sw is true when no excluded app or process is active, which lets the
     * cycle cut networks.
     */
    static boolean tether_enable_now;       //　テザリング動作中
    static boolean exclute_sw = true;       //　除外検知
    static boolean wifi_enable_now;         //　Wifi接続中
    static boolean battery_charge_now;
    /**
     * Network states saved by network_state_backup before a cycle starts. The cycle switches off
     * only what was on and later turns back on only what was saved as on.
     */
    static boolean data_sw;                 //現在のデータ通信状態
    static boolean wifi_sw;                 //現在のWifi通信状態

    /**
     * Period of the foreground poll in milliseconds, used both as first delay and repeat.
     */
    final public static int checkInterval = 2000;

    // ロック状態とタイマーの状態を保持する
    static boolean isScreenOn = true;
    /**
     * Set true on screen-off and cleared only on ACTION_USER_PRESENT, so a screen that is on but
     * still locked counts as locked.
     */
    static boolean keylock = false;

    /**
     * Created when the service object is built, so posted runnables run on the service's main
     * thread rather than on Timer threads.
     */
    Handler handler = new Handler();

    // 画面・充電・テザリング・Wifiの状態変化を受信する
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch updates a flag and then hands the real work to onStartCommand through
            // startMyService, so state changes take one path whatever triggered them.
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    // 画面点灯
                    isScreenOn = true;
                }
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    // タイマー再起動
                    Log.v("broadcastReceiver", "ACTION_SCREEN_OFF");
                    isScreenOn = false;
                    keylock = true;
                    // Screen-off starts a cycle; onStartCommand arms it only if no cycle is
                    // running and tethering is off.
                    startMyService("START_TIMER");
                }
                if (action.equals(Intent.ACTION_USER_PRESENT)) {
                    Log.v("broadcastReceiver", "ACTION_SCREEN_OFF");
                    // Each unlock advances the rating-prompt counter unless counting has been
                    // stopped by a negative value.
                    if (PlayStore_cnt >= 0) {
                        displayPlaystore();
                    }
                    // アンロック
                    keylock = false;
                    startMyService("STOP_TIMER");
                }
                if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                    Log.v("broadcastReceiver", "ACTION_SCREEN_OFF");
                    toastDisplay(R.string.toast_charge, false);
                    battery_charge_now = true;
                    // Charging stops the cycle, restores networks and rechecks auto-sync, because
                    // STOP_ALL runs both the stop and the sync branches.
                    startMyService("STOP_ALL");
                }
                if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    Log.v("broadcastReceiver", "ACTION_SCREEN_OFF");
                    toastDisplay(R.string.toast_nocharge, false);
                    battery_charge_now = false;
                    // On unplug, BOOT re-evaluates sync and, if the screen is off or locked, may
                    // arm a new cycle.
                    startMyService("BOOT");
                }
                if (action.equals("android.net.conn.TETHER_STATE_CHANGED")) {
                    boolean state = getTetherState();
                    Log.v("broadcastReceiver", "TETHER_STATE_CHANGED=" + state);
                    // Tethering stops a running cycle and its end starts one again; the toasts
                    // show only when debug_check is on.
                    if (tether_enable_now != state) {
                        tether_enable_now = state;
                        if (tether_enable_now) {
                            toastDisplay(R.string.toast_tethering, false);
                            if (timer_sw) startMyService("STOP_TIMER");
                        } else {
                            toastDisplay(R.string.toast_notethering, false);
                            startMyService("START_TIMER");
                        }
                    }
                }
                if (action.equals("android.net.wifi.STATE_CHANGE")) {
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (info == null) {
                        return;
                    }
                    NetworkInfo.State state = info.getState();
                    // Acts only on real transitions, tracked by wifi_enable_now, so repeated
                    // CONNECTED or DISCONNECTED broadcasts cause no work. SET_SYNC recomputes
                    // auto-sync from the new Wi-Fi state.
                    if (state == NetworkInfo.State.CONNECTED && !wifi_enable_now) {
                        Log.v("broadcastReceiver", "WIFI_STATE_CHANGED=enable");
                        wifi_enable_now = true;
                        toastDisplay(R.string.toast_wifi, false);
                        startMyService("SET_SYNC");
                    }
                    if (state == NetworkInfo.State.DISCONNECTED && wifi_enable_now) {
                        Log.v("broadcastReceiver", "WIFI_STATE_CHANGED=disable");
                        wifi_enable_now = false;
                        toastDisplay(R.string.toast_nowifi, false);
                        startMyService("SET_SYNC");
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // タイマースレッドの状態
        timer_sw = false;

        setPref();
        // Example: with a seek of 1, the second entry of on_timer_value_list is parsed as the full
        // cycle length in seconds.
        on_timer_interval = Integer.parseInt(getResources().getStringArray(R.array.on_timer_value_list)[on_timer_interval_seek]);

        // The same seven actions are registered in both branches; only the isOREO branch passes
        // RECEIVER_NOT_EXPORTED. Screen and user-present broadcasts reach only dynamically
        // registered receivers, which is why they are registered here.
        if (ecoctlCommon.isOREO) {
            registerReceiver(broadcastReceiver,
                    new IntentFilter(Intent.ACTION_SCREEN_ON),
                    RECEIVER_NOT_EXPORTED);
            registerReceiver(broadcastReceiver,
                    new IntentFilter(Intent.ACTION_SCREEN_OFF),
                    RECEIVER_NOT_EXPORTED);
            registerReceiver(broadcastReceiver,
                    new IntentFilter(Intent.ACTION_USER_PRESENT),
                    RECEIVER_NOT_EXPORTED);
            registerReceiver(broadcastReceiver,
                    new IntentFilter("android.net.wifi.STATE_CHANGE"),
                    RECEIVER_NOT_EXPORTED);
            registerReceiver(broadcastReceiver,
                    new IntentFilter("android.net.conn.TETHER_STATE_CHANGED"),
                    RECEIVER_NOT_EXPORTED);
            registerReceiver(broadcastReceiver,
                    new IntentFilter(Intent.ACTION_POWER_CONNECTED),
                    RECEIVER_NOT_EXPORTED);
            registerReceiver(broadcastReceiver,
                    new IntentFilter(Intent.ACTION_POWER_DISCONNECTED),
                    RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(broadcastReceiver,
                    new IntentFilter(Intent.ACTION_SCREEN_ON));
            registerReceiver(broadcastReceiver,
                    new IntentFilter(Intent.ACTION_SCREEN_OFF));
            registerReceiver(broadcastReceiver,
                    new IntentFilter(Intent.ACTION_USER_PRESENT));
            registerReceiver(broadcastReceiver,
                    new IntentFilter("android.net.wifi.STATE_CHANGE"));
            registerReceiver(broadcastReceiver,
                    new IntentFilter("android.net.conn.TETHER_STATE_CHANGED"));
            registerReceiver(broadcastReceiver,
                    new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            registerReceiver(broadcastReceiver,
                    new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        }
        // Seeds the charge and tether flags, because the receiver only sees later changes.
        battery_charge_now = getBatteryState();
        tether_enable_now = getTetherState();
        Log.v("Syncctl","service onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // サービスの開始
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Defaults apply when the system restarts the sticky service with a null intent: BOOT with
        // sub-status START_STICKY then restores the saved network states below. A non-null intent
        // without SUB_STATUS gets an empty sub-status instead, so self-sent commands never take
        // the sticky path.
        String service_status = "BOOT";
        String sub_status = "START_STICKY";
        String action_status = "";

        // 初期化判定
        if(intent != null) {
            if(intent.getStringExtra("SERVICE_STATUS") != null)
                service_status = intent.getStringExtra("SERVICE_STATUS");

            if(intent.getStringExtra("SUB_STATUS") != null)
                sub_status = intent.getStringExtra("SUB_STATUS");
            else
                sub_status = "";

            if(intent.getAction() != null)
                action_status = intent.getAction();
        }
        Log.v("INTENT","service_status="+service_status + ":" + sub_status);

        // タイマーキック処理方式
        if (service_status.equals("TIMER_MOBILE_OFF") && timer_sw) {
            // procExclude runs first, and && skips foreExclude when a flagged process is running.
            // The flag feeds the notification icon and decides whether this off step cuts
            // anything.
            exclute_sw = procExclude() && foreExclude();
            if(exclute_sw)
            {
                Log.v("exclute_sw", "true");
            }
            else {
                Log.v("exclute_sw", "false");
            }

            if(exclute_sw) {
                // 設定検査
                if (data_nw_check) {
                    // Only networks saved as on are switched off. A network the user already had
                    // off is left alone and is not turned on later.
                    if (data_sw) setMobileDataEnabled(false);
                }
                if (wifi_nw_check) {
                    if (wifi_sw) setWifiDataEnabled(false);
                }
                Log.v("TIMER_MOBILE_OFF", "displayNotify false");
                displayNotify(1, service_check, notify_check, false);
            }

            //ONタイマーの残り時間をセット
            setAlarmTimer(on_timer_interval - off_timer_interval, 2, "TIMER_MOBILE_ON");
            return Service.START_STICKY;

        }

        // Wi-Fi comes back first. If data is controlled too, it follows datadelay_timer_interval
        // seconds later through TIMER_MOBILE_DELAY_ON, which then arms the next off step itself,
        // so this path returns early. With Wi-Fi not controlled or saved off, only data is
        // restored.
        if (service_status.equals("TIMER_MOBILE_ON") && timer_sw) {
            if (wifi_nw_check && wifi_sw) {
                if(wifi_sw) {
                    setWifiDataEnabled(wifi_sw);
                    Log.v("TIMER_MOBILE_ON wifi", "displayNotify true");
                    displayNotify(1, service_check, notify_check, true);

                    if (data_nw_check && data_sw) {
                        if (datadelay_timer_interval > 0) {
                            setAlarmTimer(datadelay_timer_interval, 3, "TIMER_MOBILE_DELAY_ON");
                            return Service.START_STICKY;
                        } else {
                            setMobileDataEnabled(data_sw);
                        }
                    }
                }
            } else if (data_nw_check) {
                if (data_sw) {
                    setMobileDataEnabled(data_sw);
                    Log.v("TIMER_MOBILE_ON 3g", "displayNotify true");
                    displayNotify(1, service_check, notify_check, true);
                }
            }
            // The on phase lasts off_timer_interval seconds. Example: 60 gives a 60 s window
            // before the next off step.
            setAlarmTimer(off_timer_interval, 1, "TIMER_MOBILE_OFF");
            Log.v("setAlarmTimer","TIMER_MOBILE_OFF request");
            return Service.START_STICKY;
        }

        if(service_status.equals("TIMER_MOBILE_DELAY_ON") && timer_sw) {
            setMobileDataEnabled(data_sw);
            //OFFタイマーの残り時間をセット
            setAlarmTimer(off_timer_interval - datadelay_timer_interval, 1, "TIMER_MOBILE_OFF");
            Log.v("setAlarmTimer","TIMER_MOBILE_OFF request");
            return Service.START_STICKY;
        }


        //　設定変更
        if (service_status.equals("SET_SETTING") && !sub_status.equals("")) {
            //　設定情報を保存
            SharedPreferences settings = getSharedPreferences("pref_settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The boolean in VALUEb is stored under the key named by SUB_STATUS. It is written
            // before setPref below so that the reload picks it up.
            boolean value = intent.getBooleanExtra("VALUEb", false);
            editor.putBoolean(sub_status, value);

            editor.commit();
        }

        setPref();
        on_timer_interval = Integer.parseInt(getResources().getStringArray(R.array.on_timer_value_list)[on_timer_interval_seek]);


        // ブート時初期化判定
        if(service_status.equals("BOOT") ) {

            // BOOT_CHECK forces the resident mode on and saves it, so a boot start keeps the
            // service alive past the service_check test at the end.
            if (sub_status.equals("BOOT_CHECK")){
                service_check = true;
                SharedPreferences settings = getSharedPreferences("pref_settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putBoolean("SERVICE_CHECK", service_check);
                editor.commit();
            }

            // When the resident mode is switched on, mobile data is turned on. When it is switched
            // off, auto-sync is restored for the stored accounts before the service stops itself.
            if (sub_status.equals("SERVICE_CHECK")) {
                if (service_check) {
                    toastDisplay(R.string.toast_oncreate, true);

                    setMobileDataEnabled(true);
                } else {
                    setSyncForAutomatically(true, "1");
                    toastDisplay(R.string.toast_ondestroy, true);
                }

            }
        }

        // システムによる再起動時
        if (sub_status.equals("START_STICKY")) {
            toastDisplay(R.string.toast_oncreate_sticky, false);

            SharedPreferences settings = getSharedPreferences("pref_settings", MODE_PRIVATE);
            wifi_sw = settings.getBoolean("WIFI_SW", true);
            data_sw = settings.getBoolean("DATA_SW", true);

        } else if (service_status.equals("BOOT") || service_status.equals("SET_SYNC") || service_status.equals("STOP_ALL") ) {

            // Chooses auto-sync from the two conditions. With both options on, sync needs charging
            // and Wi-Fi together. With one on, that condition alone decides. With neither on, sync
            // is always enabled. Example: battery on, Wi-Fi off, not charging leads to
            // setSyncForAuto_Kick(false).
            if (battery_sync_check && wifi_sync_check) {
                Log.v("SYNC Update", "for battery & wifi_check ON mode");
                if (battery_charge_now && wifi_enable_now) {
                    setSyncForAuto_Kick(true);
                } else {
                    setSyncForAuto_Kick(false);
                }
            } else {
                if (battery_sync_check) {
                    Log.v("SYNC Update", "for battery_check ON mode");
                    if (battery_charge_now) {
                        setSyncForAuto_Kick(true);
                    } else {
                        setSyncForAuto_Kick(false);
                    }
                }
                if (wifi_sync_check) {
                    Log.v("SYNC Update", "for wifi_check ON mode");
                    if (wifi_enable_now) {
                        setSyncForAuto_Kick(true);
                    } else {
                        setSyncForAuto_Kick(false);
                    }
                }
                if (!battery_sync_check && !wifi_sync_check) {
                    Log.v("SYNC Update", "for battery & wifi_check OFF mode");
                    setSyncForAuto_Kick(true);
                }
            }
        }
        // End of the sync delay armed by setSyncForAuto_Kick: auto-sync goes on for the stored
        // keys.
        if (service_status.equals("TIMER_SYNC_DELAY_ON")) {
            setSyncForAutomatically(true, "1");
        }

        if (service_status.equals("STOP_TIMER") || service_status.equals("STOP_ALL")) {
            timer_sw = false;
            // -999 cancels only the cycle alarm; a pending sync delay on request code 9 is kept.
            setAlarmTimer(-999, 0, "");
            Log.v("TimerCancel","TIMER CANCEL");
            // Restores networks in the same order as the on step: Wi-Fi at once, data after the
            // delay alarm on request code 4, or at once if the delay is 0. Data is restored
            // directly when Wi-Fi is not handled.
            if (wifi_nw_check && wifi_sw) {
                Log.v("TimerCancel","setWifiDataEnabled");
                setWifiDataEnabled(wifi_sw);
                if (data_nw_check && data_sw) {
                    Log.v("TimerCancel","setMobileDataEnabled");
                    if (datadelay_timer_interval > 0) {
                        setAlarmTimer(datadelay_timer_interval, 4, "TIMER_MOBILE_DELAY_CANCEL");
                    } else {
                        setMobileDataEnabled(data_sw);
                    }
                }
            } else if (data_nw_check && data_sw) {
                Log.v("TimerCancel","setMobileDataEnabled");
                setMobileDataEnabled(data_sw);
            }
        }

        if (service_status.equals("TIMER_MOBILE_DELAY_CANCEL")) {
            setMobileDataEnabled(data_sw);
            Log.v("TimerDelayCancel","setMobileDataEnabled");
        }

        // Foreground polling runs only while the screen is on and unlocked, and only when network
        // control is active (not paused by charging, not tethering) or ap_sync_check is set.
        // Otherwise the Timer is stopped.
        if ((isScreenOn && !keylock && (data_nw_check || wifi_nw_check) && (!battery_nw_check || !battery_charge_now) && !tether_enable_now)||
                (isScreenOn && !keylock && ap_sync_check)) {
            setTimerFore();
        } else {
            stopTimerFore();
        }



        // While no cycle runs, the main notification is shown with the service forced on and the
        // network-on icon. At the end, stopSelf follows when the resident mode is off.
        if(!timer_sw) {
            Log.v("onStartCommand", "displayNotify true");
            displayNotify(1, true, notify_check, true);
        }


        // Removes the rating-prompt notification (id 2).
        if(service_status.equals("PLAYSTOREOFF")) {
            displayNotify(2, false, false, true);
        }

        // テザリング中は処理を行わない
        // タイマー有効化判定
        if((service_status.equals("BOOT") || service_status.equals("START_TIMER")) && ((!isScreenOn || keylock) && !timer_sw && !tether_enable_now)) {
            network_state_backup();
            // Charging stops a new cycle only when battery_nw_check is set. Polling stops and one
            // last foreground read is taken, so foreExclude in the first off step sees the app
            // that was open when the screen went off.
            if ((data_nw_check || wifi_nw_check) && (!battery_nw_check || !battery_charge_now)) {
                timer_sw = true;

                setAlarmTimer(off_timer_interval, 1, "TIMER_MOBILE_OFF");
                stopTimerFore();
                foregroundActibity();
            }
        }


        // Direct sync command: STATUS sets the state and SYNCKEY picks the account rule, either
        // "1", "2" or one "type,authority,name" key.
        if(service_status.equals("setSyncForAutomatically")) {
            setSyncForAutomatically(intent.getBooleanExtra("STATUS", false), intent.getStringExtra("SYNCKEY"));
        }
        if(service_status.equals("setSyncForRequest")) {
            setSyncForAutomatically(false, "2");
        }

        /****************** Widget start ***********************/
        if(action_status.equals(ACTION_MY_CLICK) || action_status.equals("ACTION_WIDGET_ONUPDATE")) {
            Intent cIntent = new Intent(this, MyService.class);

            cIntent.setAction(ACTION_MY_CLICK);
            PendingIntent pendingIntent =
                    PendingIntent.getService(this, 0, cIntent, PendingIntent.FLAG_IMMUTABLE);

            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_main);
            views.setOnClickPendingIntent(R.id.imageView, pendingIntent);// ImageView が タップされたときに起動される

            AppWidgetManager man = AppWidgetManager.getInstance(this);
            ComponentName my_widget = new ComponentName(this, MyWidget.class);
            man.updateAppWidget(my_widget, views);

            if (action_status.equals(ACTION_MY_CLICK)) {
                // A tap asks for a forced sync of the accounts stored as on; condition false keeps
                // it from spreading to all accounts.
                setSyncForAutomatically(false, "2");
            }
        }
        /******************** Widget ends **********************/

        if (service_status.equals("ADD_SET_FORE_PKGNM")) {
            // A new request replaces any capture still pending, so only the last one runs.
            if (add_timer != null) {
                add_timer.cancel();
                add_timer = null;
            }

            add_timer = new Timer();
            final Timer this_add_timer = add_timer;

            // After 10 s the current foreground package is read and marked as excluded in
            // pref_exclude_fore_key. The work is posted to the handler, so the preference write
            // and toast run on the main thread.
            add_timer.schedule(new TimerTask() {

                @Override
                public void run() {

                    handler.post(new Runnable() {

                        public void run() {
                            foregroundActibity();
                            SharedPreferences settings = getSharedPreferences("pref_exclude_fore_key", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();

                            editor.putBoolean(forePackageName, true);
                            editor.commit();

                            toastDisplay("Add " + forePackageName, true);
                        }
                    });
                    // The task runs once, so its timer thread ends with it.
                    this_add_timer.cancel();
                }
            }, 10 * 1000);
        }

        // With the resident mode off, the service ends after handling the command, and onDestroy
        // restores sync.
        if(!service_check) stopSelf();
        return Service.START_STICKY;
    }

    // サービスの停止
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes what a running service holds: the receiver, the cycle alarm and the poll.
        // Auto-sync is turned back on for the stored keys.
        unregisterReceiver(broadcastReceiver);
        timer_sw = false;
        setAlarmTimer(-999, 0, "");
        stopTimerFore();
        setSyncForAutomatically(true, "1");
    }

    public void setPref() {

        // data_default is false only when isLOLLIPOP is set and the device is not rooted, because
        // setMobileDataEnabled can then do nothing. The battery and forced-data options share this
        // default.
        boolean data_default = true;
        if(!ecoctlCommon.isLOLLIPOP || ecoctlCommon.isRoot()) data_default = true;
        else data_default = false;

        boolean wifi_default = true;
        // Wi-Fi control defaults off when isQTART is set without root, matching the root-only path
        // in setWifiDataEnabled.
        if(ecoctlCommon.isQTART && !ecoctlCommon.isRoot()) wifi_default = false;

        SharedPreferences settings = getSharedPreferences("pref_settings", MODE_PRIVATE);

        service_check = settings.getBoolean("SERVICE_CHECK", false);
        boot_check = settings.getBoolean("BOOT_CHECK", false);
        notify_check = settings.getBoolean("NOTIFY_CHECK", false);
        debug_check = settings.getBoolean("DEBUG_CHECK", false);
        data_nw_check = settings.getBoolean("DATA_NW_CHECK", data_default);
        wifi_nw_check = settings.getBoolean("WIFI_NW_CHECK", wifi_default);
        battery_nw_check = settings.getBoolean("BATTERY_NW_CHECK", data_default);
        data_nw_force_check = settings.getBoolean("DATA_NW_FORCE_CHECK", data_default);
        ap_sync_check = settings.getBoolean("AP_SYNC_CHECK", false);
        battery_sync_check = settings.getBoolean("BATTERY_SYNC_CHECK", true);
        wifi_sync_check = settings.getBoolean("WIFI_SYNC_CHECK", false);
        on_timer_interval_seek = settings.getInt("ON_TIMER_INTERVAL_SEEK", 1);
        off_timer_interval = settings.getInt("OFF_TIMER_INTERVAL", 60);
        datadelay_timer_interval = settings.getInt("DATADELAY_TIMER_INTERVAL", 15);
        syncdelay_timer_interval = settings.getInt("SYNCDELAY_TIMER_INTERVAL", 15);
        PlayStore_cnt = settings.getInt("PLAYSTORE_CNT", 0);
    }

    /**
     * Sends a command to this service carrying only SERVICE_STATUS, so onStartCommand sees an
     * empty sub-status. The isOREO branch uses startForegroundService, and displayNotify with id 1
     * is where startForeground is called.
     */
    public void startMyService(String service_status) {
        Intent intent = new Intent(this, MyService.class);
        intent.putExtra("SERVICE_STATUS", service_status);
        if (ecoctlCommon.isOREO) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Schedules one RTC_WAKEUP alarm interval seconds from now that broadcasts service_status to
     * MyReceiver. timer is the request code: 1 off, 2 on, 3 data delay on, 4 data delay after
     * stop, 9 sync delay. Code 9 uses the sync slot; all other codes share the cycle slot, whose
     * previous alarm is cancelled first.
     */
    public void setAlarmTimer(int interval, int timer, String service_status){
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if(timer == 9) {
            if (sender_sync != null) {
                am.cancel(sender_sync);
            }
        } else {
            if (sender_timer != null) {
                am.cancel(sender_timer);
            }
        }

        // -999 means cancel only. Other values below 1 become 1 s. Example: on 60 and off 60 gives
        // 0, so the step fires after 1 s.
        if(interval == -999) return;
        if(interval < 1) interval = 1;

        Intent intent = new Intent(getApplicationContext(), MyReceiver.class);
        intent.putExtra("SERVICE_STATUS", service_status);

        if(timer == 9) {
            sender_sync = PendingIntent.getBroadcast(this, timer, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            sender_timer = PendingIntent.getBroadcast(this, timer, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, interval);

        if(timer == 9) {
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender_sync);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender_timer);
        }
    }

    /**
     * Reads the mobile-data switch through the hidden getMobileDataEnabled method by reflection.
     * Any failure is logged and reported as disabled.
     */
    public boolean getMobileDataState() {

        /**********    method to get mobile data enabled    ************/
        ConnectivityManager dataManager;
        boolean mobileDataEnabled = false; // Assume disabled
        dataManager  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method getMobileDataEnabledMethod = dataManager.getClass().getMethod("getMobileDataEnabled");
            mobileDataEnabled  = (Boolean)getMobileDataEnabledMethod.invoke(dataManager);

        } catch (Exception ex) {
            ecoctlCommon.dgLog(ecoctlCommon.stacktraceToString(ex));
        }

        return  mobileDataEnabled;
    }

    /**
     * On the isLOLLIPOP branch, data is switched only on rooted devices by writing "svc data
     * enable" or "disable" to a su shell and waiting for it to exit. The result is false there
     * only when the device is not rooted. Elsewhere, the hidden setMobileDataEnabled is called by
     * reflection, and false means the call threw.
     */
    public boolean setMobileDataEnabled(boolean condition) {

        /**********    method to set mobile data enabled    ************/
        if(ecoctlCommon.isLOLLIPOP) {

            Log.v("setMobileDataEnabled", "rooted=" + ecoctlCommon.isRoot());
            if(ecoctlCommon.isRoot()) {

                Process suProcess = null;

                try {

                    suProcess = Runtime.getRuntime().exec("su");
                    DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());

                    if (condition) {
                        os.writeBytes("svc data enable\n");
                    } else {
                        os.writeBytes("svc data disable\n");
                    }
                    // The stream is closed before waitFor, because the shell ends only after its
                    // input closes.
                    os.flush();
                    // DataOutputStream のクローズ
                    os.close();
                    suProcess.waitFor();

                } catch (IOException e) {
                    ecoctlCommon.dgLog(ecoctlCommon.stacktraceToString(e));

                } catch (Throwable e) {
                    // その他の例外は無視する
                } finally {
                    if (suProcess != null) {
                        // The su process is always destroyed, even after an error, so no shell is
                        // left running.
                        suProcess.destroyForcibly();
                    }
                }
                return true;
            }
            return false;

        } else {
            ConnectivityManager dataManager;
            dataManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                Method dataMtd = dataManager.getClass().getMethod("setMobileDataEnabled", boolean.class);
                dataMtd.invoke(dataManager, condition);
            } catch (Exception ex) {
                ecoctlCommon.dgLog(ecoctlCommon.stacktraceToString(ex));
                return false;
            }
            return true;
        }
    }

    /**
     * Reads the hotspot state through the hidden isWifiApEnabled method by reflection. It is
     * invoked once for the log and again for the value. Any failure is reported as not tethering.
     */
    public boolean getTetherState() {
        boolean tethering_state = false;
        WifiManager wifimanager = (WifiManager) getSystemService(WIFI_SERVICE);

        try {
            Method method = wifimanager.getClass().getMethod("isWifiApEnabled");
            Log.v("getTetherState", "state=" + (boolean) method.invoke(wifimanager));

            tethering_state = (boolean) method.invoke(wifimanager);

        } catch (Exception ex) {
            ecoctlCommon.dgLog(ecoctlCommon.stacktraceToString(ex));
        }

        return tethering_state;
    }

    public boolean getWifiState() {
        WifiManager wifimanager = (WifiManager) getSystemService(WIFI_SERVICE);
        Log.v("getWifiState", "state=" + wifimanager.isWifiEnabled());
        return wifimanager.isWifiEnabled();
    }

    /**
     * The isQTART branch switches Wi-Fi only with root, through "svc wifi" in a su shell; without
     * root it does nothing. Other branches call WifiManager.setWifiEnabled.
     */
    public void setWifiDataEnabled(boolean condition) {

        Log.v("setWifiDataEnabled", "state=" + condition);
        WifiManager wifimanager = (WifiManager) getSystemService(WIFI_SERVICE);
        if (ecoctlCommon.isQTART) {
            Log.v("setMobileDataEnabled", "rooted=" + ecoctlCommon.isRoot());
            if(ecoctlCommon.isRoot()) {
                Process suProcess = null;
                try {
                    suProcess = Runtime.getRuntime().exec("su");
                    DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());

                    if (condition) {
                        os.writeBytes("svc wifi enable\n");
                    } else {
                        os.writeBytes("svc wifi disable\n");
                    }
                    // DataOutputStream のクローズ
                    os.flush();
                    os.close();
                    suProcess.waitFor();

                } catch (Exception e) {
                    ecoctlCommon.dgLog(ecoctlCommon.stacktraceToString(e));
                } finally {
                    if (suProcess != null) suProcess.destroyForcibly();
                }
            }
        } else {
            wifimanager.setWifiEnabled(condition);
        }
        Log.v("setWifiState", "state=" + wifimanager.isWifiEnabled());
    }

    /**
     * Registering a null receiver returns the sticky battery broadcast at once. Charging counts
     * only for AC or USB power.
     */
    public boolean getBatteryState() {
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * Turning on waits syncdelay_timer_interval seconds through the sync alarm when Wi-Fi sync is
     * set and the delay is nonzero, and otherwise applies at once. Turning off first cancels any
     * pending delay, so a late alarm cannot turn sync back on.
     */
    public void setSyncForAuto_Kick(boolean condition) {
        if (condition == true) {
            if(syncdelay_timer_interval != 0 && wifi_sync_check) {
                setAlarmTimer(syncdelay_timer_interval, 9, "TIMER_SYNC_DELAY_ON");
            } else {
                setSyncForAutomatically(true,"1");
            }
        } else {
            setAlarmTimer(-999, 9, "");
            setSyncForAutomatically(false,"1");
        }
    }


    /**
     * Walks every sync adapter and every account of its type and builds the key
     * "accountType,authority,name". Key "1" sets auto-sync on the keys stored true in
     * pref_synckey. Key "2" requests a forced sync for those keys, or for all accounts when
     * condition is true. Any other key changes only the account whose built key matches it. A
     * status broadcast follows in every case.
     */
    public void setSyncForAutomatically(boolean condition, String key) {
        if (key.equals("2")) {
            toastDisplay(R.string.toast_manualsync, true);
        }

        Bundle extra = new Bundle();
        extra.putBoolean("force", true);

        AccountManager accountManager = AccountManager.get(getApplicationContext());
        //SyncAdapterTypeの取得
        SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();

        SharedPreferences settings = getSharedPreferences("pref_synckey", MODE_PRIVATE);
        for (SyncAdapterType type : syncAdapterTypes) {
            //SyncAdapterおよびアカウント名で指定し、Accountエントリの一覧を取得
            Account[] accounts = accountManager.getAccountsByType(type.accountType);


            for (Account account : accounts) {

                String synckey = type.accountType + "," + type.authority + "," + account.name;

                if (key.equals("1") && settings.getBoolean(synckey, false)) {
                    ContentResolver.setSyncAutomatically(account, type.authority, condition);
                    ecoctlCommon.dgLog("SetSyncAuto " + condition + "-> " + synckey);
                }
                if (key.equals("2") && (settings.getBoolean(synckey, false) || condition)) {
                    ContentResolver.requestSync(account, type.authority, extra);
                    ecoctlCommon.dgLog("SyncForRequest " + condition + "-> " + synckey);
                }
                if (key.equals(synckey)) {
                    ContentResolver.setSyncAutomatically(account, type.authority, condition);
                    ecoctlCommon.dgLog("SetSync " + condition + "-> " + synckey);
                }
            }
        }
        sendBroadcast(new Intent("COM.JP.SSIPA.ECOCTL_SYNCSTATUS_CHANGE"));
    }

    /**
     * Stores the current foreground package in forePackageName. The isLOLLIPOP branch needs
     * usage-stats access and takes the latest resumed activity. The other branch reads the top
     * running task. When nothing is found, the previous package is kept.
     */
    public void foregroundActibity() {

        ComponentName forecomponetName = null;

        if (ecoctlCommon.isLOLLIPOP) {
            if (isUsageStatsAllowed()) {
                List<ComponentName> fore_app_list = getForegroundAppList(this);
                if (fore_app_list.size() > 0) {

                    forecomponetName = fore_app_list.get(0);
                }

            }

        } else {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
            forecomponetName = taskInfoList.get(0).topActivity;
        }


        if (forecomponetName != null) {
            forePackageName = forecomponetName.getPackageName();
        }
    }


    /**
     * Returns true when the foreground package is not marked in pref_exclude_fore_key, which means
     * the cycle may cut networks.
     */
    public boolean foreExclude(){
        SharedPreferences f_settings = getSharedPreferences("pref_exclude_fore_key", MODE_PRIVATE);
        boolean value = f_settings.getBoolean(forePackageName, false);


        //検知なし
        if(!value){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Reports whether the foreground package is marked in pref_exclude_sync_key.
     */
    public boolean foreApSync(){

        return getSharedPreferences("pref_exclude_sync_key", MODE_PRIVATE).getBoolean(forePackageName, false);
    }

    /**
     * Returns false as soon as any running process name is marked in pref_excludekey and logs that
     * name. Otherwise it returns true, so true allows the cycle to cut networks.
     */
    public boolean procExclude() {
        //値取得
        List<ActivityManager.RunningAppProcessInfo> procInfoLists;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        procInfoLists = manager.getRunningAppProcesses();

        SharedPreferences k_settings = getSharedPreferences("pref_excludekey", MODE_PRIVATE);
        //検知あり
        for (ActivityManager.RunningAppProcessInfo procInfos : procInfoLists) {
            if(k_settings.getBoolean(procInfos.processName, false)){
                ecoctlCommon.dgLog(procInfos.processName);
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces any running poll with one that starts after 2 s and repeats every 2 s. Each tick
     * posts to the main thread. Work is done only when the foreground package differs from the
     * last tick.
     */
    public void setTimerFore() {

        Log.v("setTimerFore", "setTimerFore");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();

        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                handler.post(new Runnable() {

                    public void run() {
                        foregroundActibity();

                        if (!forePackageName.equals(forePackageName_old)) {

                            Log.v("foregroundActibity", "forePackageName " + forePackageName);
                            // Saves the foreground package under FORE_AVTIVITY. The exclusion
                            // check is redone, and only a change in its result refreshes the
                            // notification and shows a toast.
                            SharedPreferences w_settings = getSharedPreferences("pref_settings", MODE_PRIVATE);
                            SharedPreferences.Editor editor = w_settings.edit();
                            editor.putString("FORE_AVTIVITY", forePackageName);
                            editor.commit();

                            boolean tmp = procExclude() && foreExclude();
                            if(exclute_sw != tmp) {
                                exclute_sw = tmp;
                                Log.v("setTimerFore", "displayNotify true");
                                displayNotify(1, service_check, notify_check, true);
                                if(exclute_sw) {
                                    Log.v("setTimerFore", "exclute_sw true");
                                    toastDisplay(R.string.toast_notexclude, false);
                                } else  {
                                    Log.v("setTimerFore", "exclute_sw false");
                                    toastDisplay(R.string.toast_exclude, false);
                                }
                            }

                            forePackageName_old = forePackageName;
                        }
                    }

                });

            }
        }, checkInterval, checkInterval);
    }

    public void stopTimerFore() {

        Log.v("stopTimerFore", "stopTimerFore");

        if (timer != null) {
            timer.cancel();
            timer = null;

        }
    }

    /**
     * Queries usage events from 500 ms before the previous query's end up to 100 ms past now, then
     * moves old_time forward. Each ACTIVITY_RESUMED event is put at the front, so index 0 is the
     * most recent. If no resume happened in the window, the list is empty.
     */
    public static List<ComponentName> getForegroundAppList(Context context) {
        List<ComponentName> list = new ArrayList<>();
        String packageName = "";
        UsageStatsManager usageStatsManager  = (UsageStatsManager)
                context.getSystemService(Context.USAGE_STATS_SERVICE);

        long time = System.currentTimeMillis();
        UsageEvents usageEvents = usageStatsManager.queryEvents(old_time - 500, time + 100);
        old_time = time;

        while (usageEvents.hasNextEvent()) {
            UsageEvents.Event event = new UsageEvents.Event();

            if (usageEvents.getNextEvent(event) && event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                packageName = event.getPackageName();
               list.add(0, new ComponentName(packageName, event.getClassName()));
            }
        }

        return list;
    }

    /**
     * True only when the usage-stats app op is MODE_ALLOWED for this app's uid and package.
     */
    public boolean isUsageStatsAllowed() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Toasts appear only in debug mode unless force is set.
     */
    public void toastDisplay(int id, boolean force) {
        if (debug_check || force)
            Toast.makeText(this, getResources().getString(id), Toast.LENGTH_SHORT).show();
    }

    public void toastDisplay(String toast, boolean force) {
        if (debug_check || force) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With data_nw_force_check set, data is recorded as on without asking the system, so the cycle
     * will always switch it. The states are also saved to preferences so that a system restart can
     * restore them.
     */
    public void network_state_backup() {

        data_sw = true;
        if (!data_nw_force_check) {
            data_sw = getMobileDataState();
        }
        wifi_sw = getWifiState();

        SharedPreferences settings = getSharedPreferences("pref_settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DATA_SW", data_sw);
        editor.putBoolean("WIFI_SW", wifi_sw);
        editor.commit();
    }


    /**
     * Shows the notification only when service_mode is set and either notify_mode or isOREO holds;
     * otherwise it removes the notification and, for id 1, leaves the foreground state. Id 1 is
     * the status notification that also makes the service foreground. Id 2 is the rating prompt on
     * its own channel.
     */
    private void displayNotify(int notify_id, boolean service_mode, boolean notify_mode, boolean network_on) {

        int icon_usual = R.drawable.ic_nw_on_2;
        int icon_eco = R.drawable.ic_nw_stop;
        int icon_pause = R.drawable.ic_pause;
        if(ecoctlCommon.isLOLLIPOP) icon_eco = R.drawable.ic_nw_stop_wt;
        if(ecoctlCommon.isLOLLIPOP) icon_pause = R.drawable.ic_pause_wt;


        String message = "";
        String title = "";
        String channelId = "";
        int iconid = 0;

        if(service_mode && (notify_mode || ecoctlCommon.isOREO )) {

            //テキスト
            Resources res = getResources();
            if (notify_id == 1) {
                iconid = icon_eco;
                // Icon choice for id 1: paused when excluded, charging-suppressed, tethering or
                // with no network control. Otherwise the usual icon if the networks are on and the
                // eco icon if they are off. Example: allowed with network_on false shows icon_eco.
                if (exclute_sw && (data_nw_check || wifi_nw_check) && (!battery_nw_check || !battery_charge_now) && !tether_enable_now) {
                    if(network_on) iconid = icon_usual;
                    message = res.getString(R.string.notify_text);
                } else {
                    iconid = icon_pause;
                    message = res.getString(R.string.notify_stop_text);
                }
                title = res.getString(R.string.app_name);
                channelId = "EcoCtl";
            }

            if (notify_id == 2) {


                String dialog_title = res.getString(R.string.dialog_title);
                //テキスト

                message = res.getString(R.string.notify_text);
                title = res.getString(R.string.app_name) + " [" + dialog_title + "]";
                iconid = icon_usual;
                channelId = "EcoCtl_googleplay";

            }

            // 通知をタップしたときに起動するアクティビティ
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            if(ecoctlCommon.isOREO){
                /* ステータスバーに表示するアイコン */
                NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel is created on every call with low importance; the notify call and
                // startForeground then use it.
                NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);


                Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(), channelId);
                notificationBuilder.setSmallIcon(iconid);

                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(message);
                /* 通知をタップしたときに起動するアクティビティ */
                notificationBuilder.setContentIntent(contentIntent);

                // Notificationを作成
                Notification notification = notificationBuilder.build();
                notificationManager.notify(notify_id, notification);

                // The isUDCAKE branch passes the special-use foreground type. Only id 1 ever makes
                // the service foreground.
                if(ecoctlCommon.isUDCAKE) {
                    if (notify_id == 1)
                        startForeground(notify_id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    if (notify_id == 1)
                        startForeground(notify_id, notification);
                }

            } else {
                NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(getApplicationContext());
                notificationCompatBuilder.setSmallIcon(iconid);
                notificationCompatBuilder.setContentTitle(title);
                notificationCompatBuilder.setContentText(message);
                /* 通知をタップしたときに起動するアクティビティ */
                notificationCompatBuilder.setContentIntent(contentIntent);
                notificationCompatBuilder.setTicker(title);
                Notification notification = notificationCompatBuilder.build();
                NotificationManagerCompat.from(getApplicationContext()).notify(notify_id, notification);

                if(notify_id == 1) startForeground(notify_id, notification);
            }

        } else {
            if(ecoctlCommon.isOREO){

                // Only id 1 leaves the foreground state on this branch; the other branch leaves it
                // for any id.
                if(notify_id == 1) stopForeground(true);
                NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notify_id);
                notificationManager.deleteNotificationChannel(channelId);
            } else {
                stopForeground(true);
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(notify_id);
            }
        }
    }

    /**
     * Reloads the counter from preferences, because the cached value may be stale. A non-negative
     * count is incremented and saved. Once it reaches ecoctlCommon.PlayStore_num, the rating
     * notification is shown, and it is shown again on each later unlock.
     */
    public void displayPlaystore() {
        SharedPreferences settings = getSharedPreferences("pref_settings", MODE_PRIVATE);
        PlayStore_cnt = settings.getInt("PLAYSTORE_CNT", 0);
        if (PlayStore_cnt >= 0) {
            PlayStore_cnt = PlayStore_cnt + 1;


            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("PLAYSTORE_CNT", PlayStore_cnt);
            editor.commit();

            if (ecoctlCommon.PlayStore_num <= PlayStore_cnt) {
                displayNotify(2, true, true, true);
            }
        }


    }

}
