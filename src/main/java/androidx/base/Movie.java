/*
 * One source's search answer: the videos it listed.
 */
package androidx.base;

import java.util.ArrayList;
import java.util.List;

public final class Movie {
    public List<Video> videoList = new ArrayList<>();

    /** One listed video: its id on the source, name, picture, year (0 when unknown) and type. */
    public static final class Video {
        public String id;
        public String name;
        public String pic;
        public int year;
        public String type;
    }
}
