/*
 * The player view's part, run in Robolectric: DKPlayer's VideoView, given a factory that makes
 * ExoMediaPlayer, plays a url with headers and then pauses, seeks, sets the speed, resumes and
 * releases, printing every event that reaches the VideoView and the state the player reports. The
 * url comes from -Dplay.url; without one, the stub server plays a silent two-second WAV file made at
 * run time.
 */
package androidx.base;

import android.content.Context;

import com.github.tvbox.osc.TestSupport;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

import xyz.doikki.videoplayer.player.PlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

public final class PlayerExample {

    /**
     * Runs the Host test through JUnitCore so the class can be launched as a plain Java program;
     * each failure's trace is printed, and the exit status is 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        /**
         * Assigned by the factory when the view creates its player, so it stays null until
         * start(); the source and release printouts read it directly.
         */
        ExoMediaPlayer player;
        /**
         * Filled by print and polled by run; a copy-on-write list lets contains() read without
         * locking while events are added.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Test
        public void play() throws IOException {
            // The empty default stands for no property given, which switches to the locally served
            // file.
            String url = System.getProperty("play.url", "");
            StubServer server = null;
            if (url.isEmpty()) {
                File root = Files.createTempDirectory("media").toFile();
                Files.write(new File(root, "silent.wav").toPath(), TestSupport.wav());
                // The search file path is relative, so it resolves against the working directory
                // the program runs from.
                server = new StubServer(root, new File("stubs/data/search.json"));
                url = server.url("/silent.wav");
            }
            // Each override calls super first so VideoView updates its own state before the event
            // is recorded.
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
            view.setUrl(url, Collections.singletonMap("User-Agent", "okhttp/3.12"));
            // The source printout dereferences player straight after this call, so it relies on
            // start() having called the factory.
            view.start();
            System.out.println("source " + player.mediaSource.getMediaItem().localConfiguration.uri + " type "
                    + player.mediaSource.getMediaItem().localConfiguration.mimeType);
            // Matches the exact text print builds from onInfo's arguments, here what 3 and extra
            // 0.
            run("info 3 0");
            view.setSpeed(1.25f);
            view.seekTo(1000);
            view.pause();
            System.out.println("paused at " + view.getCurrentPosition() + " ms, speed " + view.getSpeed()
                    + ", playing " + view.isPlaying());
            view.resume();
            System.out.println("resumed, playing " + view.isPlaying() + ", net speed " + view.getTcpSpeed() + " B/s");
            // If the media is two seconds long, the 1000 ms left after the seek take about 1000 /
            // 1.25 = 800 ms of player time at this speed.
            run("completion");
            view.release();
            System.out.println("released, player " + player.player);
            // The server is only started when no url was given, so with play.url it is still null
            // here.
            if (server != null) {
                server.stop();
            }
        }

        /** Lets the player's clock run until the event has reached the view. */
        void run(String event) {
            TestSupport.await(() -> events.contains(event), Duration.ofMillis(10));
        }

        void print(String event) {
            events.add(event);
            System.out.println("VideoView <- " + event);
        }
    }
}
