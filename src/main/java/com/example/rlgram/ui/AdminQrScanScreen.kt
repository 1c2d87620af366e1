package com.example.rlgram.ui

import androidx.compose.runtime.Composable
import com.example.rlgram.network.AdminQrApproveRequest
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.parseAdminLoginSession

/** Approves a login to the admin panel by its QR code, as WebQrScanScreen does for the web version. */
@Composable
fun AdminQrScanScreen(
    authToken: String,
    initialSessionId: String? = null,
    onBackClick: () -> Unit,
    onApproved: () -> Unit = onBackClick,
) = QrLoginScanScreen(
    authToken, initialSessionId, onBackClick, onApproved,
    QrLoginKind(
        "Вход в админ-панель", "Наведите камеру на QR-код на странице входа в админ-панель", "Подтвердить вход в админ-панель?",
        "Вход в админ-панель подтверждён", "Это не QR-код входа в админ-панель", ::parseAdminLoginSession,
    ) { token, session -> RetrofitClient.api.approveAdminQrSession(token, AdminQrApproveRequest(session)) },
)
