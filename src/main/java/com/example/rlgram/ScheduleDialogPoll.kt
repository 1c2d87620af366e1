/*
 * Passes the activity to DialogPollScheduler.schedule; unlike its sibling helpers, it does not
 * suspend.
 */
package com.example.rlgram

import com.example.rlgram.work.DialogPollScheduler

internal fun scheduleDialogPoll(activity: MainActivity) {
    DialogPollScheduler.schedule(activity)
}
