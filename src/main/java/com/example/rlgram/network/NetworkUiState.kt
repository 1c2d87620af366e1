/*
 * Connectivity states published by NetworkConnectivity, from a validated network through an
 * unvalidated one to none.
 */
package com.example.rlgram.network

enum class NetworkUiState {
    Online,
    Connecting,
    Offline,
}
