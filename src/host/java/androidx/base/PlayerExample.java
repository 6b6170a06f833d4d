/*
 * The player view's part, run in Robolectric: DKPlayer's VideoView, given a factory that makes
 * ExoMediaPlayer, plays a url with headers and then pauses, seeks, sets the speed, resumes and
 * releases, printing every event that reaches the VideoView and the state the player reports. The
 * url comes from -Dplay.url.
 */
package androidx.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import xyz.doikki.videoplayer.player.PlayerFactory;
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
        ExoMediaPlayer player;

        @Test
        public void play() {
            VideoView view = new VideoView(RuntimeEnvironment.getApplication()) {
                @Override public void onError() { super.onError(); print("error"); }
                @Override public void onPrepared() { super.onPrepared(); print("prepared"); }
                @Override public void onInfo(int what, int extra) { super.onInfo(what, extra); print("info " + what + " " + extra); }
                @Override public void onCompletion() { super.onCompletion(); print("completion"); }
                @Override public void onVideoSizeChanged(int width, int height) { super.onVideoSizeChanged(width, height); print("size " + width + "x" + height); }
            };
            view.setPlayerFactory(new PlayerFactory<ExoMediaPlayer>() {
                @Override
                public ExoMediaPlayer createPlayer(Context context) {
                    player = new ExoMediaPlayer(context);
                    return player;
                }
            });
            view.setUrl(System.getProperty("play.url"), Collections.singletonMap("User-Agent", "okhttp/3.12"));
            view.start();
            System.out.println("source " + player.mediaSource.mediaItem.uri + " type "
                    + player.mediaSource.mediaItem.mimeType + " headers " + player.mediaSource.requestProperties);
            shadowOf(Looper.getMainLooper()).idle();
            view.setSpeed(1.25f);
            view.seekTo(30000);
            view.pause();
            System.out.println("paused at " + view.getCurrentPosition() + " ms, speed " + view.getSpeed()
                    + ", playing " + view.isPlaying());
            view.resume();
            System.out.println("resumed, playing " + view.isPlaying() + ", net speed " + view.getTcpSpeed() + " B/s");
            view.release();
            System.out.println("released, player " + player.player);
        }

        static void print(String event) {
            System.out.println("VideoView <- " + event);
        }
    }
}
