/*
 * Reply that wraps exactly one MessageDto under the message key.
 */
package com.example.rlgram.network

data class SingleMessageResponse(
    val message: MessageDto
)
