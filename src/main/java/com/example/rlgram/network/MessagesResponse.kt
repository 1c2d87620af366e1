/*
 * Wraps the list of MessageDto items returned in a messages response.
 */
package com.example.rlgram.network

data class MessagesResponse(val messages: List<MessageDto>)
