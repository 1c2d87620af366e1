/*
 * Pairs an error message text with an optional clientMessageId string.
 */
package com.example.rlgram.network

data class MessageSendError(val message: String, val clientMessageId: String?)
