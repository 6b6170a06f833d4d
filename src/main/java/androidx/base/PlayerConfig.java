/*
 * The player's settings, one instance for the app.
 */
package androidx.base;

public final class PlayerConfig {
    private static final PlayerConfig INSTANCE = new PlayerConfig();

    public static PlayerConfig get() {
        return INSTANCE;
    }
}
