package androidx.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class MatchRulesTest {

    static n30.a item(String id) {
        n30.a item = new n30.a();
        item.id = id;
        return item;
    }

    @Test
    public void itemsAreGradedExactNearOrAnotherTitle() {
        assertEquals(1, ef0.d("流浪地球", 2019, "电影", "流浪 地球！", 2019, "电影"));
        assertEquals(1, ef0.d("The Wandering Earth", 0, "", "the wandering earth", 2019, "电影"));
        assertEquals(2, ef0.d("流浪地球", 2019, "电影", "流浪地球", 2023, "电影"));
        assertEquals(2, ef0.d("流浪地球", 2019, "电影", "流浪地球", 2019, "纪录片"));
        assertEquals(2, ef0.d("流浪地球", 0, "", "流浪地球2", 0, ""));
        assertEquals(3, ef0.d("流浪地球", 0, "", "三体", 0, ""));
        assertEquals(3, ef0.d("流浪地球", 0, "", "", 0, ""));
    }

    @Test
    public void aRunOrdersItsKeysAndARememberedPickOutlivesIt() {
        cf0.picks.clear();
        assertEquals(Arrays.asList("a", "b", "c"), cf0.k("T", 1, "", Arrays.asList("a", "", "b", "a", "c")));
        cf0.o("T", "p", 1, "", Arrays.asList("a", "b", "c"));
        assertEquals("a", cf0.b());
        cf0.n("T", 1, "", "a", Arrays.asList(item("x"), item("y")));
        cf0.n("Other", 1, "", "b", Collections.singletonList(item("z")));
        assertEquals(2, cf0.f("T", 1, "", "a").size());
        assertEquals("y", cf0.f("T", 1, "", "a").get(1).item.id);
        assertTrue(cf0.f("T", 1, "", "b").isEmpty());

        cf0.l("T", 1, "", "c", "y", "t", 1, "");
        cf0.a();
        assertFalse(cf0.g());
        assertEquals("", cf0.b());
        assertTrue(cf0.f("T", 1, "", "a").isEmpty());
        assertEquals(Arrays.asList("c", "a", "b"), cf0.k("T", 1, "", Arrays.asList("a", "b", "c")));
        assertEquals(Arrays.asList("a", "b", "c"), cf0.k("T", 2, "", Arrays.asList("a", "b", "c")));
        assertTrue(cf0.i("T", 1, "", "c", item("y")));
        assertFalse(cf0.i("T", 1, "", "a", item("y")));
        assertFalse(cf0.i("T", 1, "", "c", item("x")));
    }
}
