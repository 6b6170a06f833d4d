/*
 * A search result: the source searched, the token of the search session it answers and what the
 * source found.
 */
package androidx.base;

public final class j {
    public final String sourceKey;
    public final String searchToken;
    public final n30 movie;

    public j(String sourceKey, String searchToken, n30 movie) {
        this.sourceKey = sourceKey;
        this.searchToken = searchToken;
        this.movie = movie;
    }
}
