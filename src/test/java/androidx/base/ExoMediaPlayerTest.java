/*
 * Robolectric tests that drive ExoMediaPlayer against a local HttpServer and check what reaches
 * its listener. The server sends the same WAV bytes for every path and logs each request's path
 * and Cookie header. The listener records each callback as a string in events, so tests compare
 * ordered lists. play() initialises the player, sets the source, prepares and waits for two
 * events. tearDown releases the player and stops the server after each test.
 */
package androidx.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.github.tvbox.osc.TestSupport;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import xyz.doikki.videoplayer.player.AbstractPlayer;

@RunWith(RobolectricTestRunner.class)
public class ExoMediaPlayerTest {
    ExoMediaPlayer player;
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Each request's path and the header the test asks about. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    HttpServer server;

    @Before
    public void setUp() throws IOException {
        byte[] wav = TestSupport.wav();
        // Port 0 lets the system pick a free port; url() reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request without a Cookie header is logged as, for example, "/a.wav null".
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            }
        });
        server.start();
        player = new ExoMediaPlayer(RuntimeEnvironment.getApplication());
        player.setPlayerEventListener(new AbstractPlayer.PlayerEventListener() {
            @Override public void onError() { events.add("error"); }
            @Override public void onCompletion() { events.add("completion"); }
            @Override public void onInfo(int what, int extra) { events.add("info " + what + " " + extra); }
            @Override public void onPrepared() { events.add("prepared"); }
            @Override public void onVideoSizeChanged(int width, int height) { events.add("size " + width + "x" + height); }
        });
    }

    @After
    public void tearDown() {
        player.release();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Lets the player's clock run until the view has had count events. */
    void awaitEvents(int count) {
        TestSupport.await(() -> events.size() >= count, Duration.ofMillis(10));
    }

    void play(String path, Map<String, String> headers) {
        player.initPlayer();
        player.setDataSource(url(path), headers);
        player.prepareAsync();
        // The two events are "prepared" and then "info 3 0", as the first test asserts.
        awaitEvents(2);
    }

    String mimeOf(String url, Map<String, String> headers) {
        player.setDataSource(url, headers);
        // This reads the MIME type the player put on its media item without preparing it, so the
        // format choice can be checked for any URL.
        return player.mediaSource.getMediaItem().localConfiguration.mimeType;
    }

    @Test
    public void aStreamIsPreparedWithItsTypeAndHeadersAndPlaysToTheEnd() {
        play("/a.wav", Collections.singletonMap("Cookie", "c=1"));
        assertEquals(Arrays.asList("prepared", "info 3 0"), events.subList(0, 2));
        assertEquals("/a.wav c=1", requests.get(0));
        awaitEvents(3);
        assertEquals("completion", events.get(2));
        player.onPlaybackStateChanged(Player.STATE_BUFFERING);
        player.onPlaybackStateChanged(Player.STATE_READY);
        // Buffering and ready are reported as info 701 and 702, each with extra 100.
        assertEquals(Arrays.asList("info 701 100", "info 702 100"), events.subList(3, 5));

        // These cases show the format rules: a .mpd path wins over "m3u8" in the query, type=dash
        // selects DASH, and /live/ paths or live.php select HLS. A TVBox-Format header overrides
        // the extension, with a leading space or a different case still matching. A value of "mp4"
        // leaves the type null.
        assertEquals(MimeTypes.APPLICATION_MPD, mimeOf("https://v.example/a.mpd?x=m3u8", null));
        assertEquals(MimeTypes.APPLICATION_MPD, mimeOf("https://v.example/play?type=dash", null));
        assertEquals(MimeTypes.APPLICATION_M3U8, mimeOf("https://v.example/live/7", null));
        assertEquals(MimeTypes.APPLICATION_M3U8, mimeOf("https://v.example/tv/live.php?id=1", null));
        assertEquals(MimeTypes.APPLICATION_M3U8, mimeOf("https://v.example/a.mp4",
                Collections.singletonMap("TVBox-Format", " application/vnd.apple.mpegURL")));
        assertEquals(MimeTypes.APPLICATION_MPD, mimeOf("https://v.example/a.m3u8",
                Collections.singletonMap("TVBox-Format", "DASH")));
        assertNull(mimeOf("https://v.example/a.mp4", Collections.singletonMap("TVBox-Format", "mp4")));
    }

    @Test
    public void controlsReachThePlayerAndSpeedOutlivesIt() {
        // The speed is set before initPlayer and must still be applied to the player that play()
        // creates.
        player.setSpeed(1.5f);
        play("/a.wav", null);
        assertEquals(1.5f, player.player.getPlaybackParameters().speed, 0f);
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());
        player.start();
        player.seekTo(500);
        assertEquals(500, player.getCurrentPosition());
        // 2000 ms is the served WAV's length as the player reports it.
        assertEquals(2000, player.getDuration());
        player.setLooping(true);
        assertEquals(Player.REPEAT_MODE_ALL, player.player.getRepeatMode());
        player.setVolume(0.2f, 0.6f);
        // Two channel volumes become one player volume, their mean: (0.2 + 0.6) / 2 = 0.4.
        assertEquals(0.4f, player.player.getVolume(), 1e-6f);

        player.reset();
        assertEquals(Player.STATE_IDLE, player.player.getPlaybackState());
        assertEquals(0, player.player.getMediaItemCount());
        assertFalse(player.isPlaying());
        player.release();
        // After release the player field is null, yet getSpeed falls back to 1 and
        // getCurrentPosition to 0 rather than failing.
        assertNull(player.player);
        assertEquals(1f, player.getSpeed(), 0f);
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void sizeAndUnappliedRotationReachTheView() {
        player.onVideoSizeChanged(new VideoSize(1920, 1080, 0, 1f));
        player.onVideoSizeChanged(new VideoSize(720, 1280, 90, 1f));
        // A 90° unapplied rotation adds "info 10001 90" after its size; a rotation of 0 adds
        // nothing.
        assertEquals(Arrays.asList("size 1920x1080", "size 720x1280", "info 10001 90"), events);
    }

    @Test
    public void aSourceErrorRetriesOnceAsHlsWithTheHeadersAndOtherErrorsReachTheView() {
        play("/a.wav", Collections.singletonMap("Cookie", "c=1"));
        player.onPlayerError(new PlaybackException("bad", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED));
        // A malformed-container error starts one retry of the same URL as M3U8, sending the same
        // Cookie, as the last logged request shows.
        assertEquals(MimeTypes.APPLICATION_M3U8, player.mediaSource.getMediaItem().localConfiguration.mimeType);
        // The retry loads the same url as a playlist, which a WAV file is not: that error is passed on.
        awaitEvents(3);
        assertEquals("error", events.get(2));
        assertEquals("/a.wav c=1", requests.get(requests.size() - 1));

        player.setDataSource(url("/b.wav"), null);
        player.onPlayerError(new PlaybackException("net", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
        // A network error is passed straight to onError with no retry, giving the fourth event.
        assertEquals(Arrays.asList("prepared", "info 3 0", "error", "error"), events);
    }

    @Test
    public void theDownloadSpeedIsNetSpeeds() {
        ShadowTrafficStats.setTotalRxBytes(1000);
        // The first call only primes NetSpeed's byte count and time.
        player.getTcpSpeed();
        ShadowTrafficStats.setTotalRxBytes(501000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 501000 − 1000 = 500000 bytes over 2000 ms of idled clock gives 500000 × 1000 / 2000 =
        // 250000 bytes a second.
        assertEquals(250000, player.getTcpSpeed());
    }
}
