// Stand-in for the TrueTime library (not served by any reachable registry): time from the device clock.
package com.instacart.library.truetime;

import java.io.IOException;
import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    private static volatile boolean sInitialized;

    public static TrueTime build() {
        return INSTANCE;
    }

    public void initialize() throws IOException {
        // Only sets the flag; the library queries NTP.
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static Date now() {
        if (!sInitialized) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date();
    }
}
