/*
 * Receives the install-result broadcast and, on API 21 or newer, passes the context and intent to
 * InstallResultHandler.handle; on older versions it does nothing.
 */
package com.github.tvbox.osc.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.base.InstallResultHandler;

/**
 * 安装结果广播接收方，处理交由 {@link InstallResultHandler}。
 */
public final class UpdateInstallResultReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            InstallResultHandler.handle(context, intent);
        }
    }
}
