/*
 * Checks the title matching rules. MatchGrader grades a candidate title, year and type against a
 * query as 1, 2 or 3. MatchState keeps one run's ordered source keys and shown items, plus
 * remembered picks in the static picks map, which clear() leaves untouched.
 */
package androidx.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class MatchRulesTest {

    /**
     * Only the id is set, which is all the pick and shown-item checks compare.
     */
    static Movie.Video item(String id) {
        Movie.Video item = new Movie.Video();
        item.id = id;
        return item;
    }

    @Test
    public void itemsAreGradedExactNearOrAnotherTitle() {
        // Spaces, punctuation and case are ignored, and a query with year 0 and an empty type
        // still grades 1. A different year or type, or a title with extra characters, grades 2; an
        // unrelated or empty candidate title grades 3.
        assertEquals(1, MatchGrader.grade("流浪地球", 2019, "电影", "流浪 地球！", 2019, "电影"));
        assertEquals(1, MatchGrader.grade("The Wandering Earth", 0, "", "the wandering earth", 2019, "电影"));
        assertEquals(2, MatchGrader.grade("流浪地球", 2019, "电影", "流浪地球", 2023, "电影"));
        assertEquals(2, MatchGrader.grade("流浪地球", 2019, "电影", "流浪地球", 2019, "纪录片"));
        assertEquals(2, MatchGrader.grade("流浪地球", 0, "", "流浪地球2", 0, ""));
        assertEquals(3, MatchGrader.grade("流浪地球", 0, "", "三体", 0, ""));
        assertEquals(3, MatchGrader.grade("流浪地球", 0, "", "", 0, ""));
    }

    @Test
    public void aRunOrdersItsKeysAndARememberedPickOutlivesIt() {
        // The picks map is static and survives clear(), so it is emptied here to keep earlier
        // tests from reordering keys.
        MatchState.picks.clear();
        // Empty keys and later duplicates are dropped, and first-seen order is kept: a, "", b, a,
        // c becomes a, b, c.
        assertEquals(Arrays.asList("a", "b", "c"), MatchState.orderKeys("T", 1, "", Arrays.asList("a", "", "b", "a", "c")));
        MatchState.start("T", "p", 1, "", Arrays.asList("a", "b", "c"));
        assertEquals("a", MatchState.nextKey());
        MatchState.recordShown("T", 1, "", "a", Arrays.asList(item("x"), item("y")));
        MatchState.recordShown("Other", 1, "", "b", Collections.singletonList(item("z")));
        assertEquals(2, MatchState.shownItems("T", 1, "", "a").size());
        assertEquals("y", MatchState.shownItems("T", 1, "", "a").get(1).item.id);
        assertTrue(MatchState.shownItems("T", 1, "", "b").isEmpty());

        MatchState.rememberPick("T", 1, "", "c", "y", "t", 1, "");
        MatchState.clear();
        assertFalse(MatchState.hasPending());
        assertEquals("", MatchState.nextKey());
        assertTrue(MatchState.shownItems("T", 1, "", "a").isEmpty());
        // After c was remembered for title T, year 1 and no type, c moves to the front for that
        // exact query only; year 2 keeps the given order.
        assertEquals(Arrays.asList("c", "a", "b"), MatchState.orderKeys("T", 1, "", Arrays.asList("a", "b", "c")));
        assertEquals(Arrays.asList("a", "b", "c"), MatchState.orderKeys("T", 2, "", Arrays.asList("a", "b", "c")));
        assertTrue(MatchState.isRememberedPick("T", 1, "", "c", item("y")));
        assertFalse(MatchState.isRememberedPick("T", 1, "", "a", item("y")));
        assertFalse(MatchState.isRememberedPick("T", 1, "", "c", item("x")));
    }
}
