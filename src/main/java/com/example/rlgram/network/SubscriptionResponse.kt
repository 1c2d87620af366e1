/*
 * Subscription status: active defaults to false, and the details arrive as an untyped nullable
 * map.
 */
package com.example.rlgram.network

data class SubscriptionResponse(
    val active: Boolean = false,
    val subscription: Map<String, Any?>? = null,
)
