/*
 * The picker's cancel listener: case 1 leaves the screen in its no-match state, with Retry.
 */
package androidx.base;

import android.content.DialogInterface;

import com.github.tvbox.osc.ui.activity.SimplePlayActivity;

public final class PickerCancelListener implements DialogInterface.OnCancelListener {
    public final SimplePlayActivity activity;
    public final int action;

    public PickerCancelListener(SimplePlayActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (action) {
            case 1:
                activity.showNoMatch();
                break;
        }
    }
}
