/*
 * Draws the in-call screen, the incoming-call prompt and their control buttons for one call, and
 * links the call UI to a WebRtcCallEngine and to SocketManager's call signalling. CallScreen first
 * loads ICE servers behind a placeholder, then builds an engine for the call id and server list.
 * It sends the engine's outgoing signals over the socket and feeds socket signals for this call
 * back into the engine, while the engine's status callback drives the status text. Mute and
 * speaker state live in Compose state and are pushed to the engine and CallAudioRoute on each
 * change, and again once the connected status text arrives. Pressing end call, or an ended event
 * for this call id from the socket, calls onDismiss.
 */
package com.example.rlgram.call

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.rlgram.network.SocketManager
import kotlinx.coroutines.delay
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer

@Composable
fun VideoCallScreen(
    call: ActiveCallUi,
    isRinging: Boolean,
    onDismiss: () -> Unit,
) {
    // Passes its arguments to CallScreen unchanged; video versus voice layout is chosen inside
    // from call.isVideo.
    CallScreen(
        call = call,
        isRinging = isRinging,
        onDismiss = onDismiss,
    )
}

@Composable
fun CallScreen(
    call: ActiveCallUi,
    isRinging: Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val callId = call.callId
    // Keyed on callId only, so a later change of isRinging does not reset the text; after the
    // first composition only the engine's onStatus callback rewrites it.
    var status by remember(callId) {
        mutableStateOf(
            when {
                isRinging -> "Вызов…"
                call.isVideo -> "Подключение…"
                else -> "Голосовой звонок…"
            }
        )
    }
    var iceServers by remember(callId) { mutableStateOf<List<PeerConnection.IceServer>?>(null) }
    var isMuted by remember(callId) { mutableStateOf(false) }
    // Voice calls start with the speakerphone on and video calls start with it off.
    var isSpeakerOn by remember(callId) { mutableStateOf(!call.isVideo) }

    LaunchedEffect(callId) {
        // Until this returns, iceServers stays null and the screen shows only the loading
        // placeholder.
        iceServers = CallIceConfig.loadIceServers()
    }

    // Attaches the audio route once per call and applies the starting speaker state; leaving the
    // call releases it.
    DisposableEffect(callId) {
        // This effect sits above the early return, so the audio route is attached while the ICE
        // servers are still loading.
        CallAudioRoute.attach(context)
        CallAudioRoute.setSpeakerphone(isSpeakerOn)
        // A DisposableEffect block must end in a DisposableEffectResult, and the value of this
        // call fills that role.
        ReleaseCallAudioRoute()
    }

    // Also placed above the early return, so speaker toggles reach CallAudioRoute even before an
    // engine exists.
    LaunchedEffect(isSpeakerOn) {
        CallAudioRoute.setSpeakerphone(isSpeakerOn)
    }

    // Returning here skips every later remember and effect for this composition; they first run
    // once iceServers is non-null and recomposition passes this point.
    val list = iceServers ?: run {
        CallLoadingPlaceholder()
        return
    }

    // A new engine is built only when the call id, the loaded server list or the video flag
    // changes; otherwise recompositions reuse the same instance.
    val engine = remember(callId, list, call.isVideo) {
        WebRtcCallEngine(
            context = context,
            videoEnabled = call.isVideo,
            iceServers = list,
            onSignal = { signal ->
                SocketManager.sendCallSignal(
                    callId = call.callId,
                    type = signal.type,
                    sdp = signal.sdp,
                    candidate = signal.candidate,
                    sdpMid = signal.sdpMid,
                    sdpMLineIndex = signal.sdpMLineIndex,
                )
            },
            onStatus = { status = it },
        )
    }

    // Re-applies the current speaker and mute choices once the engine reports the connected text;
    // for example, muting during "Подключение…" is sent again when status becomes "Связь
    // установлена". Matching is by exact string, so any other status text skips it.
    LaunchedEffect(status, isSpeakerOn, isMuted) {
        if (status == "Связь установлена") {
            engine.onSpeakerRouteChanged(isSpeakerOn)
            engine.setMicrophoneMuted(isMuted)
        }
    }

    // Tells the engine about the speaker route in addition to the CallAudioRoute call above; this
    // one runs only after the engine exists.
    LaunchedEffect(isSpeakerOn) {
        engine.onSpeakerRouteChanged(isSpeakerOn)
    }

    DisposableEffect(callId) {
        // Incoming signals are stamped with this screen's call id before the engine sees them.
        val signalListenerId = SocketManager.addCallSignalListener(call.callId) { signal ->
            engine.handleRemoteSignal(signal.copy(callId = call.callId))
        }
        // Only an end event for this call closes the screen; events for other call ids are
        // ignored. The event comes on the socket's thread, so the screen closes on the main one.
        val endedListenerId = SocketManager.addCallEndedListener { endedId, _ ->
            if (endedId == call.callId) {
                Handler(Looper.getMainLooper()).post { onDismiss() }
            }
        }
        // Runs after both listeners are registered, so signals that arrive once the peer
        // connection is being set up have a listener to reach.
        engine.ensurePeerConnection()
        // Supplies the DisposableEffectResult for this effect, given both listener ids and the
        // engine it captured.
        RemoveCallListenersOnDispose(signalListenerId, endedListenerId, engine)
    }

    // Only the initiator sends an offer, and only after ringing stops; if isRinging flips from
    // true to false, this effect restarts and makes the offer then.
    LaunchedEffect(callId, call.isInitiator, isRinging) {
        if (call.isInitiator && !isRinging) {
            // If any key changes during this 600 ms wait, Compose cancels the coroutine and no
            // offer comes from that run.
            delay(600)
            engine.ensurePeerConnection()
            engine.createOffer(call.callId)
            // Called after the offer so that renderers attached earlier through the AndroidView
            // factories get rebound.
            engine.refreshVideoBindings()
        }
    }

    LaunchedEffect(isMuted) {
        engine.setMicrophoneMuted(isMuted)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0A)),
    ) {
        // Box stacks its children in order, so the small local preview declared second draws over
        // the full-screen remote view.
        if (call.isVideo) {
            // The factory runs once per AndroidView, and post delays the attach until the
            // renderer's own message queue handles it.
            AndroidView(
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).also { renderer ->
                        renderer.post { engine.attachRemoteRenderer(renderer) }
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            AndroidView(
                factory = { ctx ->
                    SurfaceViewRenderer(ctx).also { renderer ->
                        renderer.post { engine.attachLocalRenderer(renderer) }
                    }
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(120.dp)
                    .clip(RoundedCornerShape(12.dp)),
            )
        } else {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .background(Color(0xFF2C2C2E), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows the first character of the peer label in upper case, or "?" when the
                    // label is empty.
                    Text(
                        text = call.peerLabel.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                        color = Color.White,
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Text(
                    text = call.peerLabel,
                    modifier = Modifier.padding(top = 20.dp),
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (call.isVideo) "Видеозвонок" else "Аудиозвонок",
                color = Color(0xFF888888),
                fontSize = 13.sp,
            )
            Text(
                text = status,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
                color = Color(0xFFAAAAAA),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }

        // Each toggle flips the state and also calls the engine or audio route directly, so the
        // change applies at once instead of waiting for the matching effect.
        CallControlBar(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 40.dp),
            isMuted = isMuted,
            isSpeakerOn = isSpeakerOn,
            onToggleMute = {
                isMuted = !isMuted
                engine.setMicrophoneMuted(isMuted)
            },
            onToggleSpeaker = {
                isSpeakerOn = !isSpeakerOn
                CallAudioRoute.setSpeakerphone(isSpeakerOn)
            },
            onEndCall = {
                SocketManager.endCall(call.callId)
                onDismiss()
            },
        )
    }
}

@Composable
private fun CallControlBar(
    modifier: Modifier,
    isMuted: Boolean,
    isSpeakerOn: Boolean,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onEndCall: () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onToggleMute,
            modifier = Modifier
                .size(56.dp)
                .background(Color(0xFF3A3A3C), CircleShape),
        ) {
            Icon(
                imageVector = if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                contentDescription = if (isMuted) "Включить микрофон" else "Выключить микрофон",
                tint = if (isMuted) Color(0xFFE53935) else Color.White,
            )
        }
        // The end-call button is 72 dp, larger than the 56 dp side buttons, and drawn in red.
        IconButton(
            onClick = onEndCall,
            modifier = Modifier
                .size(72.dp)
                .background(Color(0xFFE53935), CircleShape),
        ) {
            Icon(
                imageVector = Icons.Filled.CallEnd,
                contentDescription = "Завершить",
                tint = Color.White,
            )
        }
        IconButton(
            onClick = onToggleSpeaker,
            modifier = Modifier
                .size(56.dp)
                .background(
                    if (isSpeakerOn) Color(0xFF5B8CFF) else Color(0xFF3A3A3C),
                    CircleShape,
                ),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = if (isSpeakerOn) "Разговорный динамик" else "Громкая связь",
                tint = Color.White,
            )
        }
    }
}

@Composable
private fun CallLoadingPlaceholder() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0A)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Color.White)
            Text(
                text = "Подготовка звонка…",
                modifier = Modifier.padding(top = 16.dp),
                color = Color(0xFFAAAAAA),
            )
        }
    }
}

@Composable
fun IncomingCallOverlay(
    incoming: IncomingCall,
    peerLabel: String,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE6000000)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = if (incoming.isVideo) "Входящий видеозвонок" else "Входящий звонок",
                color = Color(0xFFAAAAAA),
                fontSize = 14.sp,
            )
            Text(
                text = peerLabel,
                modifier = Modifier.padding(top = 8.dp, bottom = 32.dp),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            RowWithActions(
                onAccept = onAccept,
                onReject = onReject,
            )
        }
    }
}

@Composable
private fun RowWithActions(
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    // Reject is placed on the left and accept on the right, 32 dp apart.
    Row(
        horizontalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        IconButton(
            onClick = onReject,
            modifier = Modifier
                .size(64.dp)
                .background(Color(0xFFE53935), CircleShape),
        ) {
            Icon(
                imageVector = Icons.Filled.CallEnd,
                contentDescription = "Отклонить",
                tint = Color.White,
            )
        }
        IconButton(
            onClick = onAccept,
            modifier = Modifier
                .size(64.dp)
                .background(Color(0xFF43A047), CircleShape),
        ) {
            Icon(
                imageVector = Icons.Filled.Call,
                contentDescription = "Принять",
                tint = Color.White,
            )
        }
    }
}
