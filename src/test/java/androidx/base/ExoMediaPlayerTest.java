package androidx.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import xyz.doikki.videoplayer.player.AbstractPlayer;

@RunWith(RobolectricTestRunner.class)
public class ExoMediaPlayerTest {
    ExoMediaPlayer player;
    final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        player = new ExoMediaPlayer(RuntimeEnvironment.getApplication());
        player.setPlayerEventListener(new AbstractPlayer.PlayerEventListener() {
            @Override public void onError() { events.add("error"); }
            @Override public void onCompletion() { events.add("completion"); }
            @Override public void onInfo(int what, int extra) { events.add("info " + what + " " + extra); }
            @Override public void onPrepared() { events.add("prepared"); }
            @Override public void onVideoSizeChanged(int width, int height) { events.add("size " + width + "x" + height); }
        });
    }

    void play(String url, Map<String, String> headers) {
        player.initPlayer();
        player.setDataSource(url, headers);
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String mimeOf(String url, Map<String, String> headers) {
        player.setDataSource(url, headers);
        return player.mediaSource.mediaItem.mimeType;
    }

    @Test
    public void aStreamIsPreparedWithItsTypeAndHeadersAndReportsBuffering() {
        play("https://v.example/a.m3u8", Collections.singletonMap("Referer", "https://v.example/"));
        assertEquals(Arrays.asList("prepared", "info 3 0"), events);
        assertEquals("https://v.example/", player.mediaSource.requestProperties.get("Referer"));
        player.player.bufferedPercentage = 40;
        player.onPlaybackStateChanged(Player.STATE_BUFFERING);
        player.onPlaybackStateChanged(Player.STATE_READY);
        assertEquals(Arrays.asList("info 701 40", "info 702 40"), events.subList(2, 4));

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
        player.setSpeed(1.5f);
        play("https://v.example/a.mp4", null);
        assertEquals(1.5f, player.player.playbackParameters.speed, 0f);
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());
        player.start();
        player.seekTo(5000);
        assertEquals(5000, player.getCurrentPosition());
        player.player.duration = 60000;
        assertEquals(60000, player.getDuration());
        player.setLooping(true);
        assertEquals(Player.REPEAT_MODE_ALL, player.player.repeatMode);
        player.setVolume(0.2f, 0.6f);
        assertEquals(0.4f, player.player.volume, 1e-6f);

        player.reset();
        assertEquals(Player.STATE_IDLE, player.player.getPlaybackState());
        assertNull(player.player.mediaSource);
        assertFalse(player.isPlaying());
        player.release();
        assertNull(player.player);
        assertEquals(1f, player.getSpeed(), 0f);
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void sizeAndUnappliedRotationReachTheView() {
        player.onVideoSizeChanged(new VideoSize(1920, 1080, 0, 1f));
        player.onVideoSizeChanged(new VideoSize(720, 1280, 90, 1f));
        assertEquals(Arrays.asList("size 1920x1080", "size 720x1280", "info 10001 90"), events);
    }

    @Test
    public void aSourceErrorRetriesOnceAsHlsOtherErrorsAndTheEndReachTheView() {
        play("https://v.example/a.mp4", Collections.singletonMap("Cookie", "c=1"));
        player.onPlayerError(new PlaybackException("bad", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED));
        assertEquals(MimeTypes.APPLICATION_M3U8, player.mediaSource.mediaItem.mimeType);
        assertEquals("c=1", player.mediaSource.requestProperties.get("Cookie"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("prepared", "info 3 0", "prepared", "info 3 0"), events);
        player.onPlayerError(new PlaybackException("bad", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
        assertEquals("error", events.get(4));

        player.setDataSource("https://v.example/b.mp4", null);
        player.onPlayerError(new PlaybackException("net", null, 2001));
        assertEquals("error", events.get(5));
        player.onPlaybackStateChanged(Player.STATE_ENDED);
        assertEquals("completion", events.get(6));
    }

    @Test
    public void theDownloadSpeedIsNetSpeeds() {
        ShadowTrafficStats.setTotalRxBytes(1000);
        player.getTcpSpeed();
        ShadowTrafficStats.setTotalRxBytes(501000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(250000, player.getTcpSpeed());
    }
}
