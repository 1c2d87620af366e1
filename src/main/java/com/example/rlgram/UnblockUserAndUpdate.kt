/*
 * Unblocks another user on the server, then clears the blocked flag in Compose state.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import com.example.rlgram.network.RetrofitClient

private suspend fun unblockUserAndUpdate(
    tokenStr: String,
    otherId: Int,
    isBlocked: MutableState<Boolean>,
) {
    RetrofitClient.api.unblockUser(tokenStr, otherId)
    // Reached only when the call returns without throwing.
    isBlocked.value = false
}
