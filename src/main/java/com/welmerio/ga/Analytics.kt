package com.welmerio.ga

import android.util.Log

/**
 * Stand-in for the analytics service, which this source does not hold: each event is only
 * written to the log.
 */
object Analytics {
    fun track(json: String) {
        Log.i("GA.Analytics", json)
    }
}
