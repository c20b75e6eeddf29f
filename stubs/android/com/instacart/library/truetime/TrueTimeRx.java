// Stand-in for the TrueTime library's Rx entry (not served by any reachable registry): device clock, no time server.
package com.instacart.library.truetime;

import java.util.Date;

import io.reactivex.Single;

public class TrueTimeRx extends TrueTime {
    private static final TrueTimeRx RX_INSTANCE = new TrueTimeRx();

    public static TrueTimeRx build() {
        return RX_INSTANCE;
    }

    /** Emits the time; ntpPool is not asked (no time server is reachable). */
    public Single<Date> initializeRx(String ntpPool) {
        return Single.fromCallable(() -> {
            initialize();
            return now();
        });
    }
}
