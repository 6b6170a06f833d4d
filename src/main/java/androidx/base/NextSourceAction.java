/*
 * The picker's "next source" action: case 17 shows the spinner again and searches the next
 * pending source.
 */
package androidx.base;

import android.view.View;

import com.aajuchang.qqvideo.R;
import com.github.tvbox.osc.ui.activity.SimplePlayActivity;

public final class NextSourceAction implements Runnable {
    public final SimplePlayActivity activity;
    public final int action;

    public NextSourceAction(SimplePlayActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 17:
                activity.findViewById(R.id.simpleMatchSpinner).setVisibility(View.VISIBLE);
                activity.startSearch();
                break;
        }
    }
}
