/*
 * Robolectric test of the update flow: it points the update URL at a test resource directory,
 * launches MainActivity, expects a dialog comparing installed and latest versions, accepts it, and
 * checks that the started intent opens an APK file.
 */
package com.ixrato.oppotools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    /**
     * A fixed one-second sleep gives other threads time to finish, then idling the main looper
     * runs the tasks queued on it.
     */
    static void waitForWorker() throws Exception {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionIsInstalled() throws Exception {
        // This must be set before setupActivity, because onCreate calls checkUpdate.
        UpdateActivity.updateUrl = getClass().getResource("/server/").toString();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitForWorker();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Installed: 1.0\nLatest: 2.0\nUpdate now?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForWorker();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("APK", Files.readString(Paths.get(intent.getData().getPath())));
    }
}
