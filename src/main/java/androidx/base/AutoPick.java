/*
 * Chooses the item to open at once: the best item when the list holds it, else null so the
 * picker lets the user choose.
 */
package androidx.base;

import java.util.List;

public final class AutoPick {

    public static <T> T choose(List<T> items, T best) {
        return best != null && items != null && items.contains(best) ? best : null;
    }
}
