/*
 * Holds shared constants and helpers: flags for whether the device runs at least a given API
 * level, the device model, a request code, a prompt threshold, a root check, a logger and a
 * stack-trace formatter. dgLog always writes to logcat, but appends to the log file only when that
 * file already exists.
 */
package com.jp.ssipa.ecoctl;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ecoctlCommon {
    /**
     * Each flag is computed once when the class loads and is true on its level and every later
     * one, so isOREO being true means isMARSHMALLOW is too.
     */
    public static final boolean isKitKat = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    public static final boolean isLOLLIPOP = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    public static final boolean isMARSHMALLOW = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    public static final boolean isOREO = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    public static final boolean isQTART = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    public static final boolean isRVCAKE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    public static final boolean isUDCAKE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);

    public static final String modelname = Build.MODEL;

    /**
     * Unlock count from which the rating prompt is shown.
     */
    public static final int PlayStore_num = 300;

    /**
     * Used in SettingActivity both for the GET_ACCOUNTS request and for the account chooser.
     */
    public static final int SET_REQUEST_CODE = 1;

    //ルート権限を持っているかの確認
    public static boolean isRoot() {

        try {
            // The device counts as rooted when the su command can be started; the process is
            // destroyed at once, without waiting for it. Only an IOException gives false.
            Process suProcess = Runtime.getRuntime().exec("su");
            if (suProcess != null) {
                suProcess.destroyForcibly();
            }
        } catch (IOException e) {

            return false;
        }
        return true;
    }

    public static void dgLog(String msg) {
        Log.v("ecoctl ", msg);
        // The file is appended to only when ecoctl.log already exists at the root of external
        // storage, so file logging is turned on by creating that file. Any exception during the
        // write is swallowed, so logging never stops the caller.
        final String logpath = Environment.getExternalStorageDirectory() + "/ecoctl.log";
        final File file = new File(logpath);
        file.getParentFile().mkdir();

        if (file.exists()) {

            final Calendar cal = Calendar.getInstance();
            // Time of day only, with milliseconds, such as "13:05:09 042".
            final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss SSS");

            try {
                final FileOutputStream stream = new FileOutputStream(file, true);
                final OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
                final BufferedWriter bw = new BufferedWriter(writer);

                bw.write(sdf.format(cal.getTime()) + " " + msg + "\n");

                bw.flush();
                bw.close();

            } catch (Exception e) {
            }

        }

    }

    /**
     * Turns the full stack trace into one string so it can be passed to dgLog.
     */
    public static String stacktraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
