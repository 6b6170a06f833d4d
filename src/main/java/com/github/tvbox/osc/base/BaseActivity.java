/*
 * Base of the app's screens: onCreate shows getLayoutId() and then calls init(). It owns the
 * ViewModel store, cleared when the screen is destroyed for good. registered tells onDestroy
 * whether the screen registered itself with the event bus.
 */
package com.github.tvbox.osc.base;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public abstract class BaseActivity extends Activity implements ViewModelStoreOwner {
    public boolean registered = false;
    private final ViewModelStore viewModelStore = new ViewModelStore();

    public abstract int getLayoutId();

    public abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        init();
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    @Override
    protected void onDestroy() {
        if (!isChangingConfigurations()) {
            viewModelStore.clear();
        }
        super.onDestroy();
    }
}
