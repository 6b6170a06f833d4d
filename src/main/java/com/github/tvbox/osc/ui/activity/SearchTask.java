/*
 * Searches one site for a title on a worker thread and posts the outcome as
 * RefreshEvent(6, SearchResult) on the bus, carrying the site key and the session's token. A site
 * that cannot be searched, or a failed request, posts an empty result so the match screen moves on.
 */
package com.github.tvbox.osc.ui.activity;

import androidx.base.Movie;
import androidx.base.RefreshEvent;
import androidx.base.SearchResult;

import org.greenrobot.eventbus.EventBus;

public final class SearchTask implements Runnable {
    public final SimplePlayActivity activity;
    public final String key;
    public final String title;
    public final SimplePlayActivity.SearchSession session;

    public SearchTask(SimplePlayActivity activity, String key, String title,
            SimplePlayActivity.SearchSession session) {
        this.activity = activity;
        this.key = key;
        this.title = title;
        this.session = session;
    }

    @Override
    public void run() {
        Movie movie;
        try {
            movie = activity.viewModel.search(key, title);
        } catch (Exception e) {
            movie = new Movie();
        }
        EventBus.getDefault().post(new RefreshEvent(6, new SearchResult(key, session.token, movie)));
    }
}
