/*
 * Lets the user choose apps whose package names are kept in a preferences store named by pref_key.
 * The store name can come from the PREF_KEY extra. Before Android R, llupdate lists every launcher
 * activity sorted by label and llcreate builds one row per entry; clicking a row's check box runs
 * prefEdit, which rewrites the store from all rows. From R on, the screen instead lists the stored
 * packages with delete boxes, plus an add button that sends ADD_SET_FORE_PKGNM to MyService. The
 * delete button removes the checked keys and then rebuilds the screen through onResume.
 */
package com.jp.ssipa.ecoctl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SettingExcludeForeActivity extends AppCompatActivity {

    /**
     * Static and loaded from pref_settings only on R and later. When a toast is not forced, it is
     * shown only while this is true.
     */
    static boolean debug_check = false;
    LinearLayout layout;
    /**
     * Static, so a PREF_KEY given to one launch stays in effect for later launches in the same
     * process that pass none.
     */
    static String pref_key = "pref_exclude_fore_key";
    static boolean sync_auto_enable_check = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exclude_fore_setting);
        Intent intent = getIntent();
        // Both the intent and the extra are checked, so a launch without the extra keeps the
        // current key instead of setting it to null.
        if (null != intent && null != intent.getStringExtra("PREF_KEY")) {
            pref_key = intent.getStringExtra("PREF_KEY");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // On R and later the R help text replaces the default text from the layout.
        if (ecoctlCommon.isRVCAKE) {
            ((TextView) findViewById(R.id.exclude_fore_text_id)).setText(R.string.exclude_fore_settings_text_RVCAKE_help);
        }
        // The rows are rebuilt on every resume, so the list matches the current store each time
        // the screen comes back.
        this.llupdate();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void llupdate() {

        if (false == ecoctlCommon.isRVCAKE) {

            PackageManager pacMan = this.getPackageManager();

            //row
            layout = findViewById(R.id.exclude_fore_row);
            layout.removeAllViews();

            // The TreeSet sorts the entries by label, since the label leads each string, and drops
            // exact duplicates. Two activities of one app with different classes are both kept,
            // and "Clock,..." sorts before "Mail,...".
            TreeSet<String> ts = new TreeSet<String>();
            List<ResolveInfo> homeApps = getLauncheableActivityList(pacMan);
            for (ResolveInfo info : homeApps) {
                String pkgnm = info.activityInfo.applicationInfo.packageName;
                String clsnm = info.activityInfo.name;
                String label = info.activityInfo.applicationInfo.loadLabel(pacMan).toString();
                ts.add(label + "," + pkgnm + "," + clsnm);
            }

            for (String entry : ts) {
                llcreate(entry);
            }
        } else {

            SharedPreferences setting = getSharedPreferences("pref_settings", Context.MODE_PRIVATE);
            // Read from pref_settings on every rebuild, so a changed debug setting takes effect on
            // the next resume.
            debug_check = setting.getBoolean("DEBUG_CHECK", false);
            String fore_activity = setting.getString("FORE_AVTIVITY", "error");

            //template
            final LayoutInflater inflater = LayoutInflater.from(this);

            //row
            layout = findViewById(R.id.exclude_fore_row);
            layout.removeAllViews();

            //追加・削除ボタン用
            LinearLayout button_row = (LinearLayout) inflater.inflate(R.layout.activity_exclude_add_del_row, null);

            ((Button) button_row.findViewById(R.id.add_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Forced, so this toast shows whatever debug_check is.
                    toastDisplay(R.string.add_msg, true);
                    // The same string is sent as both the status and the sub-status.
                    startMyService("ADD_SET_FORE_PKGNM", "ADD_SET_FORE_PKGNM");

                }

            });


            ((Button) button_row.findViewById(R.id.del_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Child 0 is the button row, which has no check_delete, so the null check
                    // skips it.
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        LinearLayout row = (LinearLayout) layout.getChildAt(i);
                        CheckBox delete_state = row.findViewById(R.id.check_delete);
                        if (delete_state != null) {
                            if (delete_state.isChecked()) {
                                SharedPreferences pref = getSharedPreferences(pref_key, MODE_PRIVATE);
                                SharedPreferences.Editor edit = pref.edit();
                                // The box text holds the package name, which is the stored key;
                                // each removal is committed on its own.
                                edit.remove(delete_state.getText().toString());
                                edit.commit();
                            }
                        }
                    }
                    // onResume is called directly to run llupdate again, which clears the layout
                    // and rebuilds it from the store after the removals.
                    onResume();

                }
            });

            layout.addView(button_row);

            SharedPreferences pref = getSharedPreferences(pref_key, MODE_PRIVATE);
            Map<String, ?> all = pref.getAll();

            // Only the keys are used and the stored values are ignored; the map from getAll has no
            // defined order, so rows may appear in any order.
            for (Map.Entry<String, ?> entry : all.entrySet()) {

                String pkgnm = entry.getKey();
                LinearLayout row = (LinearLayout) inflater.inflate(R.layout.activity_exclude_pkgnm_row, null);
                ((TextView) row.findViewById(R.id.activity_text_id)).setText(pkgnm);

                ((CheckBox) row.findViewById(R.id.check_delete)).setText(pkgnm);
                ((CheckBox) row.findViewById(R.id.check_delete)).setChecked(false);
                ((CheckBox) row.findViewById(R.id.check_delete)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                layout.addView(row);
            }


        }
    }

    /**
     * Splits "label,package,class" on the last two commas, so a label may contain commas.
     */
    public void llcreate(String entry) {
        PackageManager pacMan = this.getPackageManager();
        final LayoutInflater inflater = LayoutInflater.from(this);
        Drawable drawable = null;
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.activity_exclude_row, null);

        // For example, "My, App,com.x,com.x.Main" gives pkgnm_end at the last comma and label_end
        // at the comma before it. That yields the label "My, App", the package "com.x" and the
        // class "com.x.Main".
        int pkgnm_end = entry.lastIndexOf(",");
        int label_end = entry.lastIndexOf(",", pkgnm_end - 1);
        String label = entry.substring(0, label_end);
        String pkgnm = entry.substring(label_end + 1, pkgnm_end);
        String clsnm = entry.substring(pkgnm_end + 1, entry.length());

        ComponentName cmpName = new ComponentName(pkgnm, clsnm);
        // If the activity cannot be found, NameNotFoundException is logged and the row keeps the
        // icon from the layout.
        try {
            drawable = pacMan.getActivityIcon(cmpName);

        } catch (PackageManager.NameNotFoundException e) {
            ecoctlCommon.dgLog(ecoctlCommon.stacktraceToString(e));
        }
        if (drawable != null) {
            ((ImageView) row.findViewById(R.id.exclude_icon)).setImageDrawable(drawable);
        }

        SharedPreferences pref = getSharedPreferences(pref_key, MODE_PRIVATE);
        ((TextView) row.findViewById(R.id.exclude_text_id)).setText(label);
        ((CheckBox) row.findViewById(R.id.exclude_check)).setChecked(pref.getBoolean(pkgnm, false));
        ((CheckBox) row.findViewById(R.id.exclude_check)).setText(pkgnm);
        ((CheckBox) row.findViewById(R.id.exclude_check)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefEdit();
            }
        });

        layout.addView(row);


    }


    /**
     * Returns the activities that answer ACTION_MAIN with CATEGORY_LAUNCHER, which are the entries
     * an app shows in the launcher.
     */
    public List<ResolveInfo> getLauncheableActivityList(PackageManager pm) {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return pm.queryIntentActivities(launcherIntent, 0);
    }

    /**
     * Rewrites the store from the checked rows; in the R layout these rows have no exclude_check,
     * so the check box would be null.
     */
    public void prefEdit() {

        // Unchecked packages end up absent rather than false; llcreate reads them with a default
        // of false, so both cases look the same.
        SharedPreferences pref = getSharedPreferences(pref_key, MODE_PRIVATE);

        SharedPreferences.Editor edit = pref.edit();

        //prefのクリア
        Map<String, ?> all = pref.getAll();
        if (all.size() > 0) {
            Set<String> keys = all.keySet();
            for (String key : keys) {
                edit.remove(key);
            }
            // The removals are committed first. The puts below go into a second commit through the
            // same editor.
            edit.commit();
        }

        //prefの登録
        if (layout != null) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                LinearLayout row = (LinearLayout) layout.getChildAt(i);
                CheckBox exclude_state = row.findViewById(R.id.exclude_check);
                if (exclude_state.isChecked()) {
                    edit.putBoolean(exclude_state.getText().toString(), true);
                    Log.v("prefEdit ex package", exclude_state.getText().toString());
                }
            }
        }

        edit.commit();
    }

    /*
     * Service起動しインテントでメッセージを送信
     */
    public void startMyService(String service_status, String sub_status) {
        // Like SettingActivity's version, but it also passes SUB_STATUS to MyService.
        final Intent intent = new Intent(this, MyService.class);
        intent.putExtra("SERVICE_STATUS", service_status);
        intent.putExtra("SUB_STATUS", sub_status);

        if (ecoctlCommon.isOREO) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public void toastDisplay(int id, boolean force) {
        // Setting force to true shows the toast even when debug mode is off.
        if (debug_check || force) {
            Toast.makeText(this,
                    getResources().getString(id),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
