/*
 * Formats a recording length in ms as m:ss, e.g. 65000 gives "1:05".
 */
package com.example.rlgram.chat

fun formatRecordDuration(ms: Long): String {
    val sec = (ms / 1000L).toInt().coerceAtLeast(0)
    val m = sec / 60
    val s = sec % 60
    return if (m > 0) "%d:%02d".format(m, s) else "0:%02d".format(s)
}
