/*
 * Tracks device connectivity as a StateFlow of NetworkUiState, which starts at Online. start
 * registers one ConnectivityManager callback for networks with internet capability and then sets
 * the state from the active network. After that, callbacks move the state between Online,
 * Connecting and Offline. Only the first start call registers; later calls return at once.
 */
package com.example.rlgram.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NetworkConnectivity {
    private val _state = MutableStateFlow(NetworkUiState.Online)
    val state: StateFlow<NetworkUiState> = _state.asStateFlow()

    private var registered = false

    fun start(context: Context) {
        if (registered) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // A newly available network is not yet known to be validated, so it shows
                // Connecting until its capabilities arrive.
                _state.value = NetworkUiState.Connecting
            }

            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                val inet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                // Online needs both validated and internet, so a captive-portal network with
                // internet but no validation stays Connecting.
                _state.value = if (validated && inet) NetworkUiState.Online else NetworkUiState.Connecting
            }

            override fun onLost(network: Network) {
                // Offline only when no other network is left; one that remains decides the state.
                val caps = cm.activeNetwork?.takeIf { it != network }?.let { cm.getNetworkCapabilities(it) }
                _state.value = when {
                    caps == null -> NetworkUiState.Offline
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> NetworkUiState.Online
                    else -> NetworkUiState.Connecting
                }
            }
        }
        // Callbacks fire only for networks that have the INTERNET capability.
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            cb,
        )
        registered = true
        val active = cm.activeNetwork
        val caps = active?.let { cm.getNetworkCapabilities(it) }
        _state.value = when {
            // At start only validation is checked, so an active but unvalidated network reads
            // Offline here, not Connecting.
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ->
                NetworkUiState.Online
            else -> NetworkUiState.Offline
        }
    }
}
