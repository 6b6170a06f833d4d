/*
 * Stand-in for DKPlayer's VideoView (the served dkplayer-java names its members otherwise): the
 * view that hosts a player takes its events, here kept in order in events.
 */
package xyz.doikki.videoplayer.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoView {
    public final List<String> events = new CopyOnWriteArrayList<>();

    /** An error. */
    public void m() {
        events.add("error");
    }

    /** Prepared. */
    public void o() {
        events.add("prepared");
    }

    /** Info: what and extra (3 rendering started, 701/702 buffering, 10001 rotation). */
    public void n(int what, int extra) {
        events.add("info " + what + " " + extra);
    }

    /** Completion. */
    public void l() {
        events.add("completion");
    }

    /** The video's size. */
    public void p(int width, int height) {
        events.add("size " + width + "x" + height);
    }
}
