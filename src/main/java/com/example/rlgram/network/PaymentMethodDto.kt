/*
 * Holds an id and a title, both non-null strings.
 */
package com.example.rlgram.network

data class PaymentMethodDto(
    val id: String,
    val title: String
)
