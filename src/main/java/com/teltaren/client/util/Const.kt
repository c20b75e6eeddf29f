/*
 * Groups the app's integer codes into nested objects: widget kinds, chart kinds, bar modes, table
 * modes and notification IDs. Each is a compile-time constant, so callers compare plain Ints
 * against these names.
 */
package com.teltaren.client.util

class Const {
    object WidgetType {
        const val USER = 1
        const val CUSTOM = 2
        const val NEWS = 3
        const val ANALYTICS = 4
    }

    object ChartType {
        const val LINEAR = 1
        const val VERTICAL_HISTOGRAM = 2
        const val HORIZONTAL_HISTOGRAM = 3
        const val CIRCULAR = 4
        const val RING = 5
    }

    /**
     * Unlike the other groups, these codes start at 0 rather than 1.
     */
    object BarType {
        const val STANDART = 0
        const val CUMULATIVE = 1
        const val INCREASING = 2
    }

    object TableMode {
        const val ACTIVITY = 1
        const val LINKS = 2
    }

    object Notification {
        const val NOTIFICATION_SYNC_PROSECC_ID = 3788
        const val NOTIFICATION_SYNC_FINISH_ID = 3789
    }
}
