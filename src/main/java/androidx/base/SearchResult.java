/*
 * A search result: the source searched, the token of the search session it answers and what the
 * source found.
 */
package androidx.base;

public final class SearchResult {
    public final String sourceKey;
    public final String searchToken;
    public final Movie movie;

    public SearchResult(String sourceKey, String searchToken, Movie movie) {
        this.sourceKey = sourceKey;
        this.searchToken = searchToken;
        this.movie = movie;
    }
}
