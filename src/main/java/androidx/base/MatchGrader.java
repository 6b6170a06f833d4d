/*
 * Grades a search item against the query: 1 when the names are the same and year and type agree
 * (a zero year or empty type agrees with anything), 2 when the names are the same but year or type
 * differ, or one name contains the other, and 3 for another title. Names are compared without
 * spaces, punctuation and case.
 */
package androidx.base;

import java.util.Locale;

public final class MatchGrader {

    public static String normalize(String name) {
        return name == null ? "" : name.replaceAll("[\\p{Punct}\\p{IsPunctuation}\\s]", "").toLowerCase(Locale.ROOT);
    }

    public static int grade(String title, int year, String type, String name, int itemYear, String itemType) {
        String query = normalize(title);
        String item = normalize(name);
        if (query.isEmpty() || item.isEmpty()) {
            return 3;
        }
        if (query.equals(item)) {
            boolean yearAgrees = year == 0 || itemYear == 0 || year == itemYear;
            boolean typeAgrees = type == null || type.isEmpty() || itemType == null || itemType.isEmpty()
                    || type.equals(itemType);
            return yearAgrees && typeAgrees ? 1 : 2;
        }
        return item.contains(query) || query.contains(item) ? 2 : 3;
    }
}
