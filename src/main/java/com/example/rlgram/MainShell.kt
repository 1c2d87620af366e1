package com.example.rlgram

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.rlgram.data.ThemeMode
import com.example.rlgram.ui.HomeDialogsScreen
import com.example.rlgram.ui.theme.RLGramTheme
import com.example.rlgram.ui.theme.RecordRed

@Composable
fun MainShell(
    authToken: String,
    loggedInUsername: String,
    stealthMode: Boolean,
    onStealthModeChange: (Boolean) -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    selectedTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    onDialogClick: (ChatTarget) -> Unit,
    onLogout: () -> Unit,
    onAccountDeleted: () -> Unit,
    onPremiumClick: () -> Unit = {},
    onAdminQrClick: () -> Unit = {},
    onWebQrClick: () -> Unit = {},
    decoyMode: Boolean = false,
    onPinSettingsClick: () -> Unit = {},
) {
    val dialogsUnreadSum = remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Ask for notification permission once the user is signed in (Android 13+)
    LaunchedEffect(authToken) {
        if (authToken.isBlank() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return@LaunchedEffect
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f)) {
            when (selectedTab) {
                MainTab.Dialogs -> {
                    HomeDialogsScreen(
                        authToken = authToken,
                        onDialogClick = onDialogClick,
                        onUnreadSumChanged = { dialogsUnreadSum.intValue = it },
                        modifier = Modifier.fillMaxSize(),
                        decoyMode = decoyMode,
                    )
                }
                MainTab.Profile -> {
                    ProfileScreen(
                        authToken = authToken,
                        loggedInUsername = loggedInUsername,
                        stealthMode = stealthMode,
                        onStealthModeChange = onStealthModeChange,
                        themeMode = themeMode,
                        onThemeModeChange = onThemeModeChange,
                        onLogout = onLogout,
                        onAccountDeleted = onAccountDeleted,
                        onPremiumClick = onPremiumClick,
                        onAdminQrClick = onAdminQrClick,
                        onWebQrClick = onWebQrClick,
                        onPinSettingsClick = onPinSettingsClick,
                        decoyMode = decoyMode,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
        MainBottomNavigationBar(
            tab = selectedTab,
            dialogsUnreadSum = dialogsUnreadSum.intValue,
            onTabSelected = onTabSelected,
        )
    }
}

@Composable
private fun MainBottomNavigationBar(
    tab: MainTab,
    dialogsUnreadSum: Int,
    onTabSelected: (MainTab) -> Unit,
) {
    val navBar = RLGramTheme.extra.navBar
    val onSurface = MaterialTheme.colorScheme.onSurface
    val primary = MaterialTheme.colorScheme.primary
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = navBar,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clickable { onTabSelected(MainTab.Dialogs) },
                contentAlignment = Alignment.Center,
            ) {
                Box {
                    Icon(
                        imageVector = Icons.Outlined.Home,
                        contentDescription = "Диалоги",
                        modifier = Modifier.size(26.dp),
                        tint = if (tab == MainTab.Dialogs) primary else onSurface,
                    )
                    if (dialogsUnreadSum > 0) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 2.dp, end = 2.dp)
                                .size(8.dp)
                                .background(RecordRed, CircleShape),
                        )
                    }
                }
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clickable { onTabSelected(MainTab.Profile) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Person,
                    contentDescription = "Личный кабинет",
                    modifier = Modifier.size(26.dp),
                    tint = if (tab == MainTab.Profile) primary else onSurface,
                )
            }
        }
    }
}
