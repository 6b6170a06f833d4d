/*
 * Runs a one-title playback match. It reads a title, year and type from the launching intent,
 * tries candidate source keys one at a time, and hands the first acceptable result to
 * DetailActivity. startSearch takes the next key from MatchState.nextKey(), starts a fresh
 * SearchSession, posts
 * a 12-second timeout and runs SearchTask on a worker thread. Results return as RefreshEvent
 * events, and
 * onSearchResult accepts only those carrying the live session's key and token; each one opens a
 * detail screen, shows a picker dialog, or moves on to the next key. The finished flag and a null
 * session stop every path once the screen has committed to leaving.
 */
package com.github.tvbox.osc.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.base.AutoPick;
import androidx.base.MatchGrader;
import androidx.base.MatchState;
import androidx.base.Movie;
import androidx.base.NextSourceAction;
import androidx.base.PickListener;
import androidx.base.PickerCancelListener;
import androidx.base.RefreshEvent;
import androidx.base.RetryListener;
import androidx.base.SearchResult;
import androidx.base.SearchViewModel;
import androidx.base.SiteRegistry;
import androidx.base.SourcePickerDialog;
import androidx.lifecycle.ViewModelProvider;

import com.aajuchang.qqvideo.R;
import com.github.tvbox.osc.base.BaseActivity;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SimplePlayActivity extends BaseActivity {

    public static final int defaultFlags = 0;

    public SearchViewModel viewModel;
    public TextView progressText;
    public TextView tipText;
    public String title;
    public String picture;
    public int year;
    public String queryType = "";
    public String sourceKey;
    public String searchId;
    /**
     * Read from the intent; it only decides whether launchDetailOrSearch forwards the simple-mode
     * extras to DetailActivity.
     */
    public boolean keepSimpleMode = false;
    public SourcePickerDialog matchDialog;
    public final Handler handler = new Handler();

    /**
     * Identifies the search whose results are still wanted; it is set to null whenever results
     * should be ignored, which makes onSearchResult return early.
     */
    public SearchSession session;
    /**
     * Set once the activity has decided to leave (detail opened, fallback launched, back pressed
     * or destroyed); startSearch, onSearchResult and openDetail check it first.
     */
    public boolean finished = false;
    public String currentSearchKey = null;

    /**
     * Fires 12 seconds after a search starts unless a matching result removes it first; it then
     * simply starts the next search, so a silent source is skipped.
     */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public final void run() {
            if (finished) {
                return;
            }
            startSearch();
        }
    };

    @Override
    public final int getLayoutId() {
        return R.layout.activity_simple_play;
    }

    @Override
    public final void init() {
        try {
            loadIntentAndStart();
        } catch (Throwable t) {
            t.printStackTrace();
            throw t;
        }
    }

    public final void loadIntentAndStart() {
        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);
        progressText = findViewById(R.id.tvProgress);
        tipText = findViewById(R.id.tvTip);

        Intent intent = getIntent();
        // With no intent there is nothing to match, so control goes straight to the
        // detail-or-search fallback.
        if (intent == null) {
            launchDetailOrSearch();
            return;
        }

        title = intent.getStringExtra("title");
        picture = intent.getStringExtra("picture");
        year = intent.getIntExtra("simple_query_year", 0);
        // A missing type becomes the empty string, so later comparisons and extras never carry
        // null.
        queryType = intent.getStringExtra("simple_query_type");
        if (queryType == null) {
            queryType = "";
        }
        sourceKey = intent.getStringExtra("fb_source_key");
        searchId = intent.getStringExtra("fb_id");
        keepSimpleMode = intent.getBooleanExtra("keep_simple_mode_on_fallback", false);
        boolean resumeSession = intent.getBooleanExtra("resume_session", false);

        // An empty title cannot be matched; the fallback can still use sourceKey and searchId if
        // the intent had them.
        if (TextUtils.isEmpty(title)) {
            launchDetailOrSearch();
            return;
        }

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("《" + title + "》 匹配最优播放源");

        // A resumed run keeps the candidate queue built earlier and only reloads year and type
        // from MatchState under its class lock; if MatchState.hasPending() is false the user is
        // told every source was
        // already tried.
        if (resumeSession) {
            synchronized (MatchState.class) {
                year = MatchState.year;
            }
            synchronized (MatchState.class) {
                queryType = MatchState.type;
            }
            if (!MatchState.hasPending()) {
                Toast.makeText(this, "所有源都已尝试过，未能成功播放", Toast.LENGTH_SHORT).show();
                showNoMatch();
                return;
            }
        } else {
            // A fresh run clears MatchState with MatchState.clear(), builds the candidate keys for
            // this title, year
            // and type, and stores them with MatchState.start; an empty key list ends at once in
            // the no-match
            // view.
            MatchState.clear();
            List<String> keys = MatchState.orderKeys(title, year, queryType, MatchState.sourceKeys());
            if (keys.isEmpty()) {
                showNoMatch();
                return;
            }
            MatchState.start(title, picture, year, queryType, keys);
        }
        // Registration happens before the first search starts so the result event has a listener;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        registered = true;
        startSearch();
    }

    /**
     * Each call replaces the session, so a reply still in flight for the previous key fails the
     * token check and is dropped. An empty key from MatchState.nextKey() means no candidate is
     * left.
     */
    public final synchronized void startSearch() {
        if (finished) {
            return;
        }
        final String key = MatchState.nextKey();
        if (TextUtils.isEmpty(key)) {
            showNoMatch();
            return;
        }
        currentSearchKey = key;
        session = new SearchSession(key);

        String name = "";
        try {
            // The display name is optional; if the lookup fails or finds nothing, the raw key is
            // shown instead.
            if (SiteRegistry.get().getSite(key) != null) {
                name = SiteRegistry.get().getSite(key).displayName();
            }
        } catch (Throwable ignored) {
            name = "";
        }
        // The size of MatchState.pendingKeys, read under the class lock, is shown as the number of
        // remaining
        // alternatives.
        int pend;
        synchronized (MatchState.class) {
            pend = MatchState.pendingKeys.size();
        }
        progressText.setText("正在从 [" + (TextUtils.isEmpty(name) ? key : name)
                + "] 搜索… 剩余备选源: " + pend);
        tipText.setText("如该源无法播放，将自动切换下一个源");

        // 启动搜索并同时设置 12 秒超时
        handler.removeCallbacks(timeoutRunnable);
        // Removing before posting keeps at most one timeout pending, so an earlier attempt's timer
        // cannot cut the new one short.
        handler.postDelayed(timeoutRunnable, 12000);

        // Title and session are captured in finals so the worker thread works with this attempt's
        // values even if the fields change later.
        final String qTitle = title;
        final SearchSession s = session;
        new Thread(new SearchTask(this, key, qTitle, s),
                "simple-play-search").start();
    }

    /** 当前搜索会话：源 key 与唯一令牌 */
    public static final class SearchSession {
        /**
         * The random token makes each attempt distinct even when the same key is searched twice,
         * for example after a retry.
         */
        public final String token = "simple-play:" + UUID.randomUUID();
        public final String keyword;

        public SearchSession(String keyword) {
            this.keyword = keyword;
        }
    }

    /** 搜索结果事件到达 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(RefreshEvent event) {
        // Only event type 6 carries search results. A payload that is not a SearchResult, or any
        // failure
        // reading it, reaches onSearchResult as null, which it ignores.
        if (event.type != 6) {
            return;
        }
        try {
            Object obj = event.obj;
            onSearchResult(obj instanceof SearchResult ? (SearchResult) obj : null);
        } catch (Exception e) {
            onSearchResult(null);
        }
    }

    public final synchronized void onSearchResult(SearchResult result) {
        if (finished) {
            return;
        }
        if (result == null) {
            return;
        }

        SearchSession s = session;
        if (s == null) {
            return;
        }
        // A result counts only if both its source key and its token match the live session; a late
        // reply from a timed-out attempt carries the old token and is discarded without touching
        // the current timeout.
        boolean isCurrentSession =
                s.keyword != null && s.keyword.equals(result.sourceKey)
                        && s.token.equals(result.searchToken);
        if (!isCurrentSession) {
            return;
        }

        // 收到本源结果，移除超时回调
        handler.removeCallbacks(timeoutRunnable);

        List<Movie.Video> videos = new ArrayList<>();
        List<Movie.Video> exactVideos = new ArrayList<>();
        Movie.Video bestVideo = null;
        if (result.movie != null && result.movie.videoList != null) {
            for (Movie.Video item : result.movie.videoList) {
                if (item == null || TextUtils.isEmpty(item.id)) {
                    continue;
                }
                // MatchGrader.grade grades each item against the query: level 3 items are dropped,
                // and level 1
                // items are also kept aside as exact matches.
                int level = MatchGrader.grade(title, year, queryType,
                        item.name, item.year, item.type);
                if (level == 3) {
                    continue;
                }
                // Items are de-duplicated by id, and the first occurrence wins.
                boolean exists = false;
                for (Movie.Video existing : videos) {
                    if (existing.id.equals(item.id)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    videos.add(item);
                    if (level == 1) {
                        exactVideos.add(item);
                    }
                    // bestVideo ends as the last unique item that MatchState.isRememberedPick
                    // accepts.
                    if (MatchState.isRememberedPick(title, year, queryType, result.sourceKey, item)) {
                        bestVideo = item;
                    }
                }
            }
        }
        if (videos.isEmpty()) {
            // 本源无有效结果（空结果、缺 ID 或被身份守门拒绝），继续下一个源
            startSearch();
            return;
        }

        // Exact matches come first, then the rest in their original order; for example videos
        // [A(level 2), B(level 1), C(level 1)] give [B, C, A]. This list is recorded with
        // MatchState.recordShown
        // before a choice is made.
        List<Movie.Video> displayVideos = new ArrayList<>(exactVideos);
        for (Movie.Video item : videos) {
            if (!displayVideos.contains(item)) {
                displayVideos.add(item);
            }
        }
        MatchState.recordShown(title, year, queryType, result.sourceKey, displayVideos);
        // With no accepted best item, a single exact match is promoted; two or more exact matches
        // leave the choice to AutoPick.choose.
        if (bestVideo == null && exactVideos.size() == 1) {
            bestVideo = exactVideos.get(0);
        }
        // A non-null choice opens the detail screen at once without remembering it; null falls
        // through to the picker dialog.
        Movie.Video chosenVideo = AutoPick.choose(displayVideos, bestVideo);
        if (chosenVideo != null) {
            openDetail(result.sourceKey,
                    chosenVideo.id,
                    chosenVideo.name,
                    chosenVideo.pic,
                    chosenVideo.year,
                    chosenVideo.type,
                    false);
            return;
        }

        // 选源界面
        session = null;
        // From here the picker takes over: the session was just cleared so further results for
        // this key are ignored, and the spinner is hidden.
        findViewById(R.id.simpleMatchSpinner).setVisibility(View.GONE);
        String chosen = result.sourceKey;
        List<MatchState.Item> allItems;
        synchronized (MatchState.class) {
            allItems = MatchState.shownItems(title, MatchState.year, MatchState.type, chosen);
        }

        // The second action is offered only while MatchState.hasPending() is true; cancelling the
        // dialog is
        // handled by PickerCancelListener.
        matchDialog = new SourcePickerDialog(this, allItems,
                new PickListener(this, 4),
                MatchState.hasPending() ? new NextSourceAction(this, 17) : null);
        matchDialog.setOnCancelListener(new PickerCancelListener(this, 1));
        matchDialog.show();
    }

    public final void openDetail(String sourceKey, String id, String title, String pic, int year, String type,
            boolean remember) {
        // Only the first call navigates. finished is set before the new activity starts, so a
        // timeout or late result cannot open a second detail screen.
        if (finished || isFinishing()) {
            return;
        }
        finished = true;
        session = null;
        // remember records the choice under the original query (this.title, this.year,
        // this.queryType), not under the chosen item's own title and year.
        if (remember) {
            MatchState.rememberPick(this.title, this.year, this.queryType,
                    sourceKey, id, title, year, type);
        }
        Intent i = new Intent(this, DetailActivity.class);
        i.putExtra("id", id);
        i.putExtra("sourceKey", sourceKey);
        // An empty item title or picture falls back to the query's values; the simple_query extras
        // always carry the original query.
        i.putExtra("title", TextUtils.isEmpty(title) ? this.title : title);
        i.putExtra("picture", TextUtils.isEmpty(pic) ? this.picture : pic);
        i.putExtra("simpleMode", true);
        i.putExtra("simple_query_title", this.title);
        i.putExtra("simple_query_year", this.year);
        i.putExtra("simple_query_type", this.queryType);
        startActivity(i);
        finish();
    }

    /**
     * Stops the current search and its timeout but leaves finished false, so the retry button can
     * start searching again.
     */
    public final void showNoMatch() {
        session = null;
        handler.removeCallbacks(timeoutRunnable);

        findViewById(R.id.simpleMatchSpinner).setVisibility(View.GONE);
        tipText.setText(R.string.simple_no_match);
        progressText.setText("");

        Button retry = findViewById(R.id.simpleMatchRetry);
        retry.setVisibility(View.VISIBLE);
        retry.setOnClickListener(new RetryListener(this, retry, 4));
        retry.requestFocus();
    }

    /**
     * Final fallback. It marks the activity finished and cancels any timeout, then opens either
     * the given detail or a search page before finishing.
     */
    public final void launchDetailOrSearch() {
        finished = true;
        session = null;
        handler.removeCallbacks(timeoutRunnable);

        // A direct detail needs both a source key and an id; ids starting with msearch: are never
        // opened directly.
        if (!TextUtils.isEmpty(sourceKey)
                && !TextUtils.isEmpty(searchId)
                && !searchId.startsWith("msearch:")) {
            Intent i = new Intent(this, DetailActivity.class);
            Bundle b = new Bundle();
            b.putString("id", searchId);
            b.putString("sourceKey", sourceKey);
            b.putString("title", title);
            b.putString("picture", picture);
            // Simple-mode extras are forwarded only when the intent asked to keep simple mode.
            if (keepSimpleMode) {
                b.putBoolean("simpleMode", true);
                b.putString("simple_query_title", title);
                b.putInt("simple_query_year", year);
                b.putString("simple_query_type", queryType);
            }
            i.putExtras(b);
            startActivity(i);
        } else {
            // 打开搜索页，带上剧名，按用户偏好选择搜索模式
            Class<?> target = Hawk.get("fast_search_mode", true)
                    ? FastSearchActivity.class : SearchActivity.class;
            Intent i = new Intent(this, target);
            i.putExtra("title", title);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        finish();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels every pending callback and clears MatchState before the normal back handling
        // runs;
        // setting finished makes this happen only on the first press.
        if (keyCode == KeyEvent.KEYCODE_BACK && !finished) {
            handler.removeCallbacksAndMessages(null);
            MatchState.clear();
            finished = true;
            session = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onDestroy() {
        if (!registered) {
            super.onDestroy();
            return;
        }
        // finished is set and the session dropped before unregistering, so nothing arriving late
        // can restart a search; errors from unregistering are ignored.
        finished = true;
        session = null;
        handler.removeCallbacksAndMessages(null);
        if (matchDialog != null && matchDialog.isShowing()) {
            matchDialog.dismiss();
        }
        try {
            EventBus.getDefault().unregister(this);
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }
}
