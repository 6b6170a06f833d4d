/*
 * The Retry button's listener: case 4 hides Retry, shows the spinner and starts a fresh run over
 * every candidate source of the query.
 */
package androidx.base;

import android.view.View;

import com.aajuchang.qqvideo.R;
import com.github.tvbox.osc.ui.activity.SimplePlayActivity;

import java.util.List;

public final class bh implements View.OnClickListener {
    public final SimplePlayActivity activity;
    public final View retry;
    public final int c;

    public bh(SimplePlayActivity activity, View retry, int c) {
        this.activity = activity;
        this.retry = retry;
        this.c = c;
    }

    @Override
    public void onClick(View v) {
        switch (c) {
            case 4:
                cf0.a();
                List<String> keys = cf0.k(activity.title, activity.year, activity.queryType, cf0.d());
                if (keys.isEmpty()) {
                    activity.showNoMatch();
                    return;
                }
                retry.setVisibility(View.GONE);
                activity.findViewById(R.id.simpleMatchSpinner).setVisibility(View.VISIBLE);
                cf0.o(activity.title, activity.picture, activity.year, activity.queryType, keys);
                activity.startSearch();
                break;
        }
    }
}
