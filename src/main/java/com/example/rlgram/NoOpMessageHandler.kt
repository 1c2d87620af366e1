/*
 * A message callback that does nothing, for places needing one.
 */
package com.example.rlgram

import com.example.rlgram.network.MessageDto

object NoOpMessageHandler : (MessageDto) -> Unit {
    override fun invoke(msg: MessageDto) {}
}
