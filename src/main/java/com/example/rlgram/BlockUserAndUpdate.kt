/*
 * Blocks another user on the server, then records the block in Compose state.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState
import com.example.rlgram.network.RetrofitClient

private suspend fun blockUserAndUpdate(
    tokenStr: String,
    otherId: Int,
    isBlocked: MutableState<Boolean>,
) {
    RetrofitClient.api.blockUser(tokenStr, otherId)
    // Reached only when the call returns without throwing.
    isBlocked.value = true
}
