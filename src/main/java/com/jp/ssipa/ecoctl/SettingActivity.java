/*
 * Shows a settings screen with one row per syncable account and authority pair, each holding two
 * check boxes. The first shows the system auto-sync flag, and clicking it asks MyService to change
 * that flag. The second marks the pair for this app's sync control and is saved in the
 * "pref_synckey" preferences. onResume registers a receiver for sync-status broadcasts, adds an
 * account-access button on Marshmallow and later, and builds the rows; the receiver rebuilds them
 * on each broadcast. onPause unregisters the receiver, saves the marked rows and sends SET_SYNC to
 * MyService.
 */
package com.jp.ssipa.ecoctl;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Map;
import java.util.Set;

public class SettingActivity extends AppCompatActivity {

    /**
     * Holds the rows built by the last llupdate, for prefEdit to read.
     */
    LinearLayout layout;
    /**
     * Static, so the master switch survives re-creation of the activity within one process and
     * starts as false in each new process. llupdate copies it into the enabled state of every
     * auto-sync check box.
     */
    static boolean sync_auto_enable_check = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped before the request code is looked at, so they
        // never reach the superclass.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // The account chooser started from the button row returns here.
            case ecoctlCommon.SET_REQUEST_CODE:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ecoctlCommon.SET_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            }
        }
    }


    /**
     * Asks for GET_ACCOUNTS at run time, and the answer arrives in onRequestPermissionsResult
     * under SET_REQUEST_CODE. Only the button row calls this, and only before Oreo.
     */
    public void request_permission() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.GET_ACCOUNTS},
                ecoctlCommon.SET_REQUEST_CODE);

    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so llupdate is triggered by broadcasts only
        // while the activity is resumed. The two calls must stay paired, because unregistering a
        // receiver that is not registered throws.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("COM.JP.SSIPA.ECOCTL_SYNCSTATUS_CHANGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(broadcastReceiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }

        // Before Marshmallow, account access is granted at install time, so no button row is
        // added.
        if (ecoctlCommon.isMARSHMALLOW) {

            final LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout layout = findViewById(R.id.add_row);
            // Cleared first because onResume runs on every return to the screen; without this,
            // another button row would be appended each time.
            layout.removeAllViews();

            LinearLayout button_row = (LinearLayout) inflater.inflate(R.layout.activity_button_row, null);
            ((Button) button_row.findViewById(R.id.main_setting_btn)).setText(R.string.sync_access_btn_title);

            ((Button) button_row.findViewById(R.id.main_setting_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Oreo and later open the system account chooser, while Marshmallow to Nougat
                    // request GET_ACCOUNTS instead.
                    if (ecoctlCommon.isOREO) {
                        Intent intent = AccountManager.newChooseAccountIntent(null, null, null, true, null, null, null, null);
                        startActivityForResult(intent, ecoctlCommon.SET_REQUEST_CODE);
                    } else if (ecoctlCommon.isMARSHMALLOW) {
                        request_permission();
                    }

                }

            });

            ((TextView) button_row.findViewById(R.id.main_setting_txt)).setText(R.string.sync_access23_help_txt);
            // On Oreo and later the Oreo help text replaces the Marshmallow text set just above.
            if (ecoctlCommon.isOREO) {
                ((TextView) button_row.findViewById(R.id.main_setting_txt)).setText(R.string.sync_access26_help_txt);
            }

            layout.addView(button_row);
        }

        //checkbox
        CheckBox sync_auto_enable_state = findViewById(R.id.sync_auto_enable_check);
        // The check box is re-created with the layout, so its state is restored from the static
        // flag.
        sync_auto_enable_state.setChecked(sync_auto_enable_check);
        sync_auto_enable_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                // The rows are rebuilt so every auto-sync check box picks up the new enabled
                // state.
                sync_auto_enable_check = checkBox.isChecked();
                llupdate();
            }
        });

        //row
        this.llupdate();

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
        // prefEdit commits before SET_SYNC is sent, so the stored selection is already current
        // when the intent goes out.
        this.prefEdit();
        this.startMyService("SET_SYNC");
    }


    /**
     * Rebuilds one row per sync adapter and account of its type where getIsSyncable returns 1;
     * 0 and negative values (unknown) are skipped.
     */
    public void llupdate() {

        Log.v("xECOCTL SettingActivity", "llupdate");

        //template
        final LayoutInflater inflater = LayoutInflater.from(this);

        //row
        layout = findViewById(R.id.sync_row);
        // Clearing first lets llupdate be called again and again, from onResume, the master check
        // box and the receiver, without duplicating rows.
        layout.removeAllViews();

        final AccountManager accountManager = AccountManager.get(getApplicationContext());
        SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();

        // The two arrays are parallel: entry i of synk_dispkey_list is an "accountType,authority"
        // key, and its display name is entry i of synk_disp_list.
        String[] syncDispkeys = getResources().getStringArray(R.array.synk_dispkey_list);
        String[] syncDispStrs = getResources().getStringArray(R.array.synk_disp_list);

        SharedPreferences pref = getSharedPreferences("pref_synckey", MODE_PRIVATE);

        //syncAdapters
        for (SyncAdapterType syncAdapter : syncAdapters) {
            Log.v("xECOCTL SettingActivity", "syncAdapters");
            //accounts
            for (Account account : accountManager.getAccountsByType(syncAdapter.accountType)) {
                Log.v("xECOCTL SettingActivity", "accounts");
                boolean get_syncable = ContentResolver.getIsSyncable(account, syncAdapter.authority) == 1;
                if (get_syncable) {
                    boolean get_auto = ContentResolver.getSyncAutomatically(account, syncAdapter.authority);
                    // synckey names a single account's sync, while dispkey leaves out the account
                    // name so one display label covers every account of that adapter. For example,
                    // type "a.b", authority "c" and account "x" give synckey "a.b,c,x" and dispkey
                    // "a.b,c".
                    String synckey = syncAdapter.accountType + "," + syncAdapter.authority + "," + account.name;
                    String dispkey = syncAdapter.accountType + "," + syncAdapter.authority;
                    Log.v("xECOCTL SettingActivity", synckey);

                    //template
                    LinearLayout row = (LinearLayout) inflater.inflate(R.layout.activity_main_row, null);

                    // Linear search; when nothing matches, count ends equal to
                    // syncDispkeys.length, which selects the fallback label built from the raw
                    // type and authority.
                    int count = 0;
                    for (; count < syncDispkeys.length; count++) {
                        if (syncDispkeys[count].equals(dispkey)) break;
                    }
                    if (count < syncDispkeys.length) {
                        ((TextView) row.findViewById(R.id.sync_text_id)).setText("\n" + syncDispStrs[count] + "\n[" + account.name + "]");
                    } else {
                        ((TextView) row.findViewById(R.id.sync_text_id)).setText("\n" + syncAdapter.accountType + "\n" + syncAdapter.authority + "\n[" + account.name + "]");

                    }

                    ((CheckBox) row.findViewById(R.id.sync_check_auto)).setChecked(get_auto);
                    ((CheckBox) row.findViewById(R.id.sync_check_auto)).setEnabled(sync_auto_enable_check);
                    ((CheckBox) row.findViewById(R.id.sync_check_auto)).setText(synckey);
                    ((CheckBox) row.findViewById(R.id.sync_check_auto)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox checkBox = (CheckBox) v;
                            // The key is read from the clicked view rather than a loop variable,
                            // so it always names this row.
                            String synckey = checkBox.getText().toString();
                            final Intent intent = new Intent(SettingActivity.this, MyService.class);
                            // The auto-sync change is handed to MyService, together with the key
                            // and the new checked state.
                            intent.putExtra("SERVICE_STATUS", "setSyncForAutomatically");
                            intent.putExtra("SYNCKEY", synckey);
                            intent.putExtra("STATUS", checkBox.isChecked());
                            if (ecoctlCommon.isOREO) {
                                startForegroundService(intent);
                            } else {
                                startService(intent);
                            }
                        }
                    });

                    ((CheckBox) row.findViewById(R.id.sync_check_syncctl)).setChecked(pref.getBoolean(synckey, false));
                    ((CheckBox) row.findViewById(R.id.sync_check_syncctl)).setText(synckey);
                    ((CheckBox) row.findViewById(R.id.sync_check_syncctl)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Any click rewrites the whole store from all rows, not just from this
                            // one.
                            prefEdit();
                        }
                    });
                    layout.addView(row);
                }
            }
        }
    }

    /**
     * Rebuilds the rows on each sync-status broadcast, so the auto-sync boxes read
     * getSyncAutomatically again and show the current system state.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("COM.JP.SSIPA.ECOCTL_SYNCSTATUS_CHANGE")) {
                SettingActivity.this.llupdate();
            }
        }
    };

    /*
 * Service起動しインテントでメッセージを送信
 */
    public void startMyService(String service_status) {
        // The status string is passed to MyService as SERVICE_STATUS. From Oreo on the service is
        // started in the foreground.
        final Intent intent = new Intent(this, MyService.class);
        intent.putExtra("SERVICE_STATUS", service_status);

        if (ecoctlCommon.isOREO) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public void prefEdit() {

        // Replaces the whole store with the keys of the checked control boxes. Unchecked keys are
        // removed rather than saved as false, which reads the same in llupdate because its default
        // is false.
        SharedPreferences pref = getSharedPreferences("pref_synckey", MODE_PRIVATE);
        //prefのクリア
        SharedPreferences.Editor edit = pref.edit();
        Map<String, ?> all = pref.getAll();
        if (all.size() > 0) {
            Set<String> keys = all.keySet();
            for (String key : keys) {
                edit.remove(key);
            }
            // The removals are committed here. The same editor is then reused, so the puts below
            // go into a second commit.
            edit.commit();
        }

        //prefの登録
        if (layout != null) {
            // layout stays null until llupdate has run, and in that case the store is left empty.
            for (int i = 0; i < layout.getChildCount(); i++) {
                // Every child of sync_row is a row inflated by llupdate, so the cast and the check
                // box lookup match its layout.
                LinearLayout row = (LinearLayout) layout.getChildAt(i);
                CheckBox syncctl_state = row.findViewById(R.id.sync_check_syncctl);
                if (syncctl_state.isChecked()) {
                    edit.putBoolean(syncctl_state.getText().toString(), true);
                }
            }
        }
        edit.commit();
    }
}
