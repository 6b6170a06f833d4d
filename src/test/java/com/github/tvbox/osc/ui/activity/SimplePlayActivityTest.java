/*
 * Runs SimplePlayActivity under Robolectric against the server's line, which setUp selects after
 * resetting EventBus and MatchState. Each test launches the activity with a title, year and type
 * in the intent. It then waits on the main looper for the detail or search screen the activity
 * starts, or for its matchDialog picker. The cases cover a single exact match, several exact
 * matches with remembered picks, no match with retry, fallbacks for an empty title, resumed runs,
 * and a source that never answers.
 */
package com.github.tvbox.osc.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.base.MatchState;
import androidx.base.Movie;
import androidx.base.RefreshEvent;
import androidx.base.SearchResult;
import androidx.base.SiteRegistry;

import com.aajuchang.qqvideo.R;
import com.github.tvbox.osc.TestSupport;
import com.orhanobut.hawk.Hawk;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SimplePlayActivityTest {
    StubServer server;

    @Before
    public void setUp() throws Exception {
        // Robolectric empties the main looper between tests, which would strand the bus's main
        // thread poster of an earlier test; each test gets a bus of its own.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // Clearing the static default instance makes the next EventBus.getDefault() build a new
        // bus.
        bus.setAccessible(true);
        bus.set(null, null);
        // Both the pending run and the remembered picks are static, so an earlier test's run or
        // pick could otherwise steer this one.
        MatchState.clear();
        MatchState.picks.clear();
        server = TestSupport.server();
        // useLine returns only once sites are loaded, so a launched activity can start searching
        // at once.
        TestSupport.useLine(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static Intent intent(String title, int year, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimplePlayActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("simple_query_year", year);
        intent.putExtra("simple_query_type", type);
        return intent;
    }

    static SimplePlayActivity launch(Intent intent) {
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(SimplePlayActivity.class, intent).setup().get();
    }

    static Intent opened(SimplePlayActivity activity) {
        // The start request may come only after search replies, so the helper waits for it;
        // getNextStartedActivity consumes it, and a later call sees the next request.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void awaitPicker(SimplePlayActivity activity) {
        // matchDialog stays null until the activity shows a picker.
        TestSupport.await(() -> activity.matchDialog != null && activity.matchDialog.isShowing());
    }

    static String text(SimplePlayActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTitleOneSourceHoldsExactlyOpensItsDetail() {
        // f1 from the film source is the one exact match for this title, year and type. Its detail
        // opens directly with the id, source, picture and year, and the activity finishes.
        SimplePlayActivity activity = launch(intent("流浪地球", 2019, "电影"));
        Intent detail = opened(activity);
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("f1", detail.getStringExtra("id"));
        assertEquals("film", detail.getStringExtra("sourceKey"));
        assertEquals("/pic/f1.jpg", detail.getStringExtra("picture"));
        assertEquals(2019, detail.getIntExtra("simple_query_year", 0));
        assertTrue(activity.isFinishing());
        // The detail screen built from that intent shows the id in its info text.
        DetailActivity shown = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        assertTrue(((TextView) shown.findViewById(R.id.tvInfo)).getText().toString().contains("f1"));
    }

    @Test
    public void severalExactMatchesArePickedRememberedOrPassedOn() {
        SimplePlayActivity first = launch(intent("三体", 2023, "电视剧"));
        awaitPicker(first);
        // Two items, but the list holds three child views, one more than there are items.
        assertEquals(2, first.matchDialog.items.size());
        assertEquals(3, first.matchDialog.list.getChildCount());
        first.matchDialog.list.getChildAt(1).performClick();
        assertEquals("f3", opened(first).getStringExtra("id"));
        // A second launch with the same query opens f3 without a picker, because the pick was
        // remembered.
        assertEquals("f3", opened(launch(intent("三体", 2023, "电视剧"))).getStringExtra("id"));

        // Year 0 and an empty type make a different query, so the remembered pick does not apply
        // and the picker shows again; child 2 leads to d1 from the drama source.
        SimplePlayActivity next = launch(intent("三体", 0, ""));
        awaitPicker(next);
        next.matchDialog.list.getChildAt(2).performClick();
        Intent detail = opened(next);
        assertEquals("drama", detail.getStringExtra("sourceKey"));
        assertEquals("d1", detail.getStringExtra("id"));

        SimplePlayActivity cancelled = launch(intent("三体", 2023, ""));
        awaitPicker(cancelled);
        // Cancelling the picker leaves the activity open with retry shown; idling the looper runs
        // the work the cancel posted.
        cancelled.matchDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.simpleMatchRetry).getVisibility());
        assertFalse(cancelled.isFinishing());
    }

    @Test
    public void noSourceHoldingTheTitleShowsNoMatchAndRetryMatchesAgain() {
        // No site holds this title, so the run ends with the no-match tip and the retry button. A
        // retry click hides the button and starts searching again from the first site, named in
        // the progress text, until the run ends and the button returns.
        SimplePlayActivity activity = launch(intent("不存在的片", 0, ""));
        View retry = activity.findViewById(R.id.simpleMatchRetry);
        TestSupport.await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.simple_no_match), text(activity, R.id.tvTip));
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertTrue(text(activity, R.id.tvProgress).startsWith("正在从 [热播源] 搜索"));
        TestSupport.await(() -> retry.getVisibility() == View.VISIBLE);
    }

    @Test
    public void noTitleFallsBackToTheGivenDetailOrTheSearchPage() {
        // An empty title skips matching. fb_source_key and fb_id give a detail to open instead,
        // and simpleMode is passed on only when keep_simple_mode_on_fallback is set.
        Intent intent = intent("", 2019, "电影");
        intent.putExtra("fb_source_key", "film");
        intent.putExtra("fb_id", "f1");
        Intent detail = opened(launch(intent));
        assertEquals("f1", detail.getStringExtra("id"));
        assertFalse(detail.hasExtra("simpleMode"));
        intent.putExtra("keep_simple_mode_on_fallback", true);
        assertTrue(opened(launch(intent)).getBooleanExtra("simpleMode", false));

        // An fb_id with the msearch: prefix opens the fast search screen, or SearchActivity once
        // fast_search_mode is false in Hawk.
        intent.putExtra("fb_id", "msearch:流浪地球");
        assertEquals(FastSearchActivity.class.getName(), opened(launch(intent)).getComponent().getClassName());
        Hawk.put("fast_search_mode", false);
        assertEquals(SearchActivity.class.getName(), opened(launch(intent)).getComponent().getClassName());
    }

    @Test
    public void aResumedRunContinuesWithTheRemainingSources() {
        // The first launch leaves a pending run at the picker; a launch with resume_session
        // continues with the sources left and opens d1.
        awaitPicker(launch(intent("三体", 0, "")));
        Intent resume = intent("三体", 0, "");
        resume.putExtra("resume_session", true);
        assertEquals("d1", opened(launch(resume)).getStringExtra("id"));

        // A further resume has no sources left, so it shows the all-tried toast and the retry
        // button.
        SimplePlayActivity done = launch(resume);
        assertEquals("所有源都已尝试过，未能成功播放", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, done.findViewById(R.id.simpleMatchRetry).getVisibility());
    }

    @Test
    public void aSilentSourceIsSkippedLateRepliesIgnoredAndBackStopsAll() throws IOException {
        try (ServerSocket silent = new ServerSocket(0)) {
            // The socket accepts connections but never replies, and the site goes first in the
            // registry, so the run starts by searching it.
            SiteRegistry.get().sites.add(0, new SiteRegistry.Site("silent", "静默源", "http://localhost:" + silent.getLocalPort() + "/", 1));
            SimplePlayActivity activity = launch(intent("流浪地球", 2019, "电影"));
            assertEquals("silent", activity.currentSearchKey);
            Movie movie = new Movie();
            Movie.Video item = new Movie.Video();
            item.id = "late";
            item.name = "流浪地球";
            movie.videoList.add(item);
            // A reply tagged with another run id is ignored, so nothing opens.
            EventBus.getDefault().post(new RefreshEvent(6, new SearchResult("silent", "simple-play:old", movie)));
            assertNull(shadowOf(activity).peekNextStartedActivity());
            // Moving the clock on 12 seconds takes the run past the silent source, and it goes on
            // to open f1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            assertEquals("f1", opened(activity).getStringExtra("id"));

            SimplePlayActivity backed = launch(intent("流浪地球", 2019, "电影"));
            // Back finishes the activity and drops the pending run, so no detail opens even after
            // the wait, and onDestroy unregisters it from the bus.
            backed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(backed.finished);
            assertFalse(MatchState.hasPending());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            assertNull(shadowOf(backed).peekNextStartedActivity());
            backed.onDestroy();
            assertFalse(EventBus.getDefault().isRegistered(backed));
        }
    }
}
