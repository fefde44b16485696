package app.briteria;

import java.util.Date;

/**
 * Returns the time of a registered clock, or else the local system clock
 */
public final class Clock {
    private static final ClockProvider CLOCK;
    static {
        var clock = (ClockProvider) ServiceRegistry.find(ClockProvider.class);
        // Falls back to the system clock when no ClockProvider is registered; the choice is fixed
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
