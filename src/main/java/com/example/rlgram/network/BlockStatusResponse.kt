/*
 * Response body reporting whether a block is in effect; a missing value means false.
 */
package com.example.rlgram.network

data class BlockStatusResponse(
    val blocked: Boolean = false
)
