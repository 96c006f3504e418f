/*
 * Checks a server for a newer app version and, when one is reported, offers to download the APK
 * and open it. checkUpdate starts a background thread that reads the version resource and posts
 * message 0 or 1 to the shared handler, which shows the matching dialog. Accepting the update
 * calls downloadApk, which shows progressDialog and starts a download thread. That thread posts
 * message 2, carrying the saved file only on success, and the handler then dismisses the progress
 * dialog and opens the file. All state is static, so context must be set before checkUpdate, and
 * progressDialog before downloadApk.
 */
package com.ixrato.oppotools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class UpdateActivity {
    static int state = 0;
    /**
     * Written by the check thread and read by showUpdateDialog on the handler's thread, where it
     * is only used after the message from that same write has arrived.
     */
    static String latestVersion = "";
    public static Context context;
    public static String apkFileName = "OppoTools.apk";
    public static String updateUrl = "http://localhost:8080/";
    public static ProgressDialog progressDialog;

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, so
     * the class should first be touched on a thread with a Looper, normally the main thread, for
     * the dialogs to run there.
     */
    static Handler handler = new UpdateHandler();

    public static void checkUpdate() {
        new CheckUpdateThread().start();
    }

    public static void downloadApk(String uri) {
        // Shown before the thread starts, because every outcome of the download posts message 2,
        // which dismisses it.
        progressDialog.show();
        new DownloadThread(uri).start();
    }

    static void showUpdateDialog() {
        getVersionCode();
        String versionName = getVersionName();
        // For installed version 1.0 and server version 1.1, the message is the local_version text,
        // then "1.0", a newline, the new_version text, "1.1", a newline, and the apk_update text.
        StringBuffer dialogMessage = new StringBuffer();
        dialogMessage.append(context.getResources().getString(R.string.local_version))
                .append(versionName + "\n")
                .append(context.getResources().getString(R.string.new_version))
                .append(latestVersion + "\n")
                .append(context.getResources().getString(R.string.apk_update));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Dialog dialog = builder.setTitle(R.string.update_title).setMessage(dialogMessage.toString())
                              .setPositiveButton(R.string.bt_update, new UpdateClickListener())
                              .setNegativeButton(R.string.bt_noupdate, new CancelClickListener()).create();
        dialog.show();
    }

    static void showUpToDateDialog() {
        getVersionCode();
        String versionName = getVersionName();
        StringBuffer dialogMessage = new StringBuffer();
        dialogMessage.append(context.getResources().getString(R.string.local_version))
                .append(versionName + "\n")
                .append(context.getResources().getString(R.string.already_update));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Dialog dialog = builder.setTitle(R.string.update_title).setMessage(dialogMessage.toString())
                              .setPositiveButton(R.string.already_ok, new OkClickListener()).create();
        dialog.show();
    }

    public static int getVersionCode() {
        // Stays -1 when the package lookup fails.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.ixrato.oppotools", 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Update", e.getMessage());
        }
        return versionCode;
    }

    public static String getVersionName() {
        // Stays empty when the lookup fails, and since Scanner.next never returns an empty token,
        // the check then always reports a newer version.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.ixrato.oppotools", 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Update", e.getMessage());
        }
        return versionName;
    }

    static class CheckUpdateThread extends Thread {
        public void run() {
            try (InputStream in = new URL(updateUrl + "version").openStream()) {
                // Reads only the first whitespace-delimited token, and an empty response throws,
                // is caught below, and shows no dialog.
                latestVersion = new Scanner(in).next();
                // Uses plain string equality, not an ordering, so "1.2" against an installed
                // "1.2.0" counts as different and sends 0.
                handler.sendEmptyMessage(latestVersion.equals(getVersionName()) ? 1 : 0);
            } catch (Exception e) {
                // No message is sent on failure, so the user sees nothing.
                Log.e("Update", "Check failed", e);
            }
        }
    }

    static class DownloadThread extends Thread {
        String uri;

        DownloadThread(String uri) {
            this.uri = uri;
        }

        public void run() {
            // A fixed name in the external cache directory, so each download replaces the previous
            // file.
            File file = new File(context.getExternalCacheDir(), apkFileName);
            try (InputStream in = new URL(uri).openStream(); FileOutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
                handler.obtainMessage(2, file).sendToTarget();
            } catch (Exception e) {
                Log.e("Update", "Download failed", e);
                // Sent without a file so the progress dialog is still dismissed, while the install
                // step is skipped.
                handler.sendEmptyMessage(2);
            }
        }
    }

    // 0: newer version, 1: up to date, 2: download ended, with the APK file if it succeeded.
    static class UpdateHandler extends Handler {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                showUpdateDialog();
            } else if (msg.what == 1) {
                showUpToDateDialog();
            } else {
                progressDialog.dismiss();
                // A null obj is what marks a failed download.
                if (msg.obj != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile((File) msg.obj), "application/vnd.android.package-archive");
                    context.startActivity(intent);
                }
            }
        }
    }

    static class UpdateClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Fetches the APK from the same base address that the version check uses.
            downloadApk(updateUrl + apkFileName);
        }
    }

    static class CancelClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Inherits the dismiss-only click behaviour.
     */
    static class OkClickListener extends CancelClickListener {
    }
}
