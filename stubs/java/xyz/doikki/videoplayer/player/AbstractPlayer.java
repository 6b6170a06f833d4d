/*
 * Stand-in for DKPlayer's AbstractPlayer (the served dkplayer-java names its members otherwise):
 * the event listener field a, in DKPlayer the VideoView, and the abstract player calls.
 */
package xyz.doikki.videoplayer.player;

import android.content.res.AssetFileDescriptor;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Map;

public abstract class AbstractPlayer {
    /** The event listener: the VideoView that hosts this player. */
    public Object a;

    /** Creates the player. */
    public abstract void f();

    /** Seeks to a position in ms. */
    public abstract void k(long time);

    /** Pauses. */
    public abstract void h();

    /** Starts or resumes. */
    public abstract void s();

    /** Whether it is playing. */
    public abstract boolean g();

    /** Prepares the data source set by m() or l(). */
    public abstract void i();

    /** Sets an asset as the data source. */
    public abstract void l(AssetFileDescriptor fd);

    /** Resets for reuse. */
    public abstract void j();

    public abstract void release();

    /** The current position in ms. */
    public abstract long b();

    /** The duration in ms. */
    public abstract long c();

    /** The buffered percentage. */
    public abstract int a();

    /** Sets the speed. */
    public abstract void p(float speed);

    /** The speed. */
    public abstract float d();

    /** The download speed in bytes a second. */
    public abstract long e();

    public abstract void q(Surface surface);

    public abstract void n(SurfaceHolder holder);

    /** Sets the left and right volume. */
    public abstract void r(float v1, float v2);

    /** Sets a url and its request headers as the data source. */
    public abstract void m(String path, Map<String, String> headers);

    /** Sets looping. */
    public abstract void o(boolean looping);
}
