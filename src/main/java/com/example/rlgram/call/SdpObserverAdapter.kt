/*
 * No-op SdpObserver base, so subclasses override only the SDP callbacks they need; create and set
 * failures are ignored unless overridden.
 */
package com.example.rlgram.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

open class SdpObserverAdapter : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription?) = Unit
    override fun onSetSuccess() = Unit
    override fun onCreateFailure(error: String?) = Unit
    override fun onSetFailure(error: String?) = Unit
}
