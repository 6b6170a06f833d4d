/*
 * The picker's "next source" action: case 17 shows the spinner again and searches the next
 * pending source.
 */
package androidx.base;

import android.view.View;

import com.aajuchang.qqvideo.R;
import com.github.tvbox.osc.ui.activity.SimplePlayActivity;

public final class yq implements Runnable {
    public final SimplePlayActivity activity;
    public final int c;

    public yq(SimplePlayActivity activity, int c) {
        this.activity = activity;
        this.c = c;
    }

    @Override
    public void run() {
        switch (c) {
            case 17:
                activity.findViewById(R.id.simpleMatchSpinner).setVisibility(View.VISIBLE);
                activity.startSearch();
                break;
        }
    }
}
