/*
 * The Retry button's listener: case 4 hides Retry, shows the spinner and starts a fresh run over
 * every candidate source of the query.
 */
package androidx.base;

import android.view.View;

import com.aajuchang.qqvideo.R;
import com.github.tvbox.osc.ui.activity.SimplePlayActivity;

import java.util.List;

/**
 * Handles the Retry button for action 4. It clears MatchState and asks it to order every source
 * key for the activity's title, year and type; the Retry button is hidden only once at least one
 * key qualifies.
 */
public final class RetryListener implements View.OnClickListener {
    public final SimplePlayActivity activity;
    public final View retry;
    public final int action;

    public RetryListener(SimplePlayActivity activity, View retry, int action) {
        this.activity = activity;
        this.retry = retry;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 4:
                MatchState.clear();
                List<String> keys = MatchState.orderKeys(activity.title, activity.year, activity.queryType, MatchState.sourceKeys());
                // With no candidate keys, this returns before hiding Retry, so the button stays on
                // screen for another try.
                if (keys.isEmpty()) {
                    activity.showNoMatch();
                    return;
                }
                retry.setVisibility(View.GONE);
                activity.findViewById(R.id.simpleMatchSpinner).setVisibility(View.VISIBLE);
                // The new run has to exist before startSearch, which searches the next pending
                // source of that run.
                MatchState.start(activity.title, activity.picture, activity.year, activity.queryType, keys);
                activity.startSearch();
                break;
        }
    }
}
