/*
 * The player view's part, as DKPlayer's VideoView plays a url through ExoMediaPlayer, run in
 * Robolectric: create the player, set its listener a, f(), m(url, headers), i(), then the view's
 * calls, printing every event that reaches the VideoView and the state the player reports. The
 * url comes from -Dplay.url.
 */
package androidx.base;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import xyz.doikki.videoplayer.player.VideoView;

public final class PlayerExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void play() {
            VideoView view = new VideoView() {
                @Override public void m() { super.m(); print("error"); }
                @Override public void o() { super.o(); print("prepared"); }
                @Override public void n(int what, int extra) { super.n(what, extra); print("info " + what + " " + extra); }
                @Override public void l() { super.l(); print("completion"); }
                @Override public void p(int width, int height) { super.p(width, height); print("size " + width + "x" + height); }
            };
            String url = System.getProperty("play.url");
            ExoMediaPlayer player = new ExoMediaPlayer(RuntimeEnvironment.getApplication());
            player.a = view;
            player.f();
            player.m(url, Collections.singletonMap("User-Agent", "okhttp/3.12"));
            System.out.println("source " + player.mediaSource.mediaItem.uri + " type "
                    + player.mediaSource.mediaItem.mimeType + " headers " + player.mediaSource.requestProperties);
            player.i();
            shadowOf(Looper.getMainLooper()).idle();
            player.p(1.25f);
            player.k(30000);
            player.h();
            System.out.println("paused at " + player.b() + " ms, speed " + player.d() + ", playing " + player.g());
            player.s();
            System.out.println("resumed, playing " + player.g() + ", net speed " + player.e() + " B/s");
            player.release();
            System.out.println("released");
        }

        static void print(String event) {
            System.out.println("VideoView <- " + event);
        }
    }
}
