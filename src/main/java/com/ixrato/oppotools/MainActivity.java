/*
 * Starts the update check on launch by handing this activity and a fresh progress dialog to
 * UpdateActivity's static fields first.
 */
package com.ixrato.oppotools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateActivity.context = this;
        UpdateActivity.progressDialog = new ProgressDialog(this);
        UpdateActivity.checkUpdate();
    }
}
