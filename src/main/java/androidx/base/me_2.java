/*
 * The picker's cancel listener: case 1 leaves the screen in its no-match state, with Retry.
 */
package androidx.base;

import android.content.DialogInterface;

import com.github.tvbox.osc.ui.activity.SimplePlayActivity;

public final class me_2 implements DialogInterface.OnCancelListener {
    public final SimplePlayActivity activity;
    public final int c;

    public me_2(SimplePlayActivity activity, int c) {
        this.activity = activity;
        this.c = c;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        switch (c) {
            case 1:
                activity.showNoMatch();
                break;
        }
    }
}
