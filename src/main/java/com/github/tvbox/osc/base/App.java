/*
 * The application. onCreate sets instance, opens Hawk storage and takes up the stored API line:
 * ApiLineStore.resolveLines() settles which line is current, and SitesConfigLoader.reload() loads
 * that line's sites config off the main thread.
 */
package com.github.tvbox.osc.base;

import android.app.Application;

import androidx.base.SitesConfigLoader;

import com.github.tvbox.osc.util.ApiLineStore;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.NoEncryption;

public class App extends Application {
    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Hawk.init(this).setEncryption(new NoEncryption()).build();
        ApiLineStore.resolveLines();
        SitesConfigLoader.reload();
    }
}
