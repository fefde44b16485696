package app.briteria;

import java.util.Date;

/**
 * Returns the time of a registered clock, or else the local system clock
 */
public final class Clock {
    private static final TimeSource CLOCK;
    static {
        var clock = (TimeSource) ServiceRegistry.find(TimeSource.class);
        // Falls back to the system clock when no TimeSource is registered; the choice is fixed
        // at class load.
        CLOCK = clock != null ? clock : System::currentTimeMillis;
    }

    public static long currentMillis() {
        return CLOCK.getMillis();
    }

    public static Date currentDate() {
        return new Date(CLOCK.getMillis());
    }
}
