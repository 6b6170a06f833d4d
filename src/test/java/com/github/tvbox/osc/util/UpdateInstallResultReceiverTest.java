/*
 * Exercises the app's update install-result receiver under Robolectric by broadcasting intents
 * shaped like PackageInstaller status callbacks, then checking the outcome: a pending user action
 * must start the carried confirmation intent, and success or failure must show a toast. Each case
 * goes through deliver, which sends the broadcast and drains the main looper before any assertion
 * reads shadow state.
 */
package com.github.tvbox.osc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallResultReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();

    void deliver(int status, Intent extra, String message) {
        Intent result = new Intent(app, UpdateInstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (extra != null) {
            result.putExtra(Intent.EXTRA_INTENT, extra);
        }
        app.sendBroadcast(result);
        // Broadcast delivery is queued on the main looper, so without idling here the receiver
        // would not yet have run, and the assertions would find no started activity or toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPendingUserActionStartsTheCarriedConfirmationAsANewTask() {
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION,
                new Intent("android.content.pm.action.CONFIRM_INSTALL"), null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void successAndFailureAreShown() {
        deliver(PackageInstaller.STATUS_SUCCESS, null, null);
        assertEquals("更新安装成功", ShadowToast.getTextOfLatestToast());
        // getTextOfLatestToast reads only the newest toast, so this second delivery must come
        // after the success check; the expected text is the failure prefix followed by the status
        // message passed here.
        deliver(PackageInstaller.STATUS_FAILURE_CONFLICT, null, "INSTALL_FAILED_CONFLICT");
        assertEquals("更新安装失败: INSTALL_FAILED_CONFLICT", ShadowToast.getTextOfLatestToast());
    }
}
