/*
 * Builds the sign-in flow in Jetpack Compose: a welcome page with login and register buttons, a
 * login form and a registration form. All three share one layout: a scrollable column with the
 * logo and content, above a bottom bar that stays fixed. Each form keeps its field text and a
 * message in remembered state. On button press a form first checks versionBlockedMessage, then
 * runs the local validation helpers, and only then passes trimmed values to the caller's callback,
 * which reports back through a message lambda. The private helpers at the end fix the shared
 * widths, heights, colors and input filtering for every field and button.
 */
package com.example.rlgram

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.rlgram.ui.theme.RLGramTheme

/**
 * Shared width for fields, buttons and message text, so they line up in one centred column
 * whatever the screen width.
 */
private val ContentMaxWidth = 327.dp
/**
 * A minimum only, applied through defaultMinSize, so a field may grow taller than this but never
 * shorter.
 */
private val FieldMinHeight = 52.dp
/**
 * A fixed height; AuthPrimaryButton sets zero vertical content padding so the label fits inside
 * it.
 */
private val PrimaryButtonHeight = 52.dp
/**
 * SectionGap separates major blocks, InnerGap separates controls within a block, and CopyGap
 * separates the stacked heading lines.
 */
private val SectionGap = 24.dp
private val InnerGap = 16.dp
private val CopyGap = 2.dp

// ───────────────────────────────────────── WELCOME ───────────────────────────────────────

/** The first screen: login and register, and the block message with its download link. */
@Composable
fun WelcomeLandingScreen(
    versionBlockedMessage: String?,
    downloadUrl: String?,
    onDownloadClick: (() -> Unit)?,
    onLoginClick: () -> Unit,
    onRegisterClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(RLGramTheme.extra.scaffold),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // weight(1f) gives this scrolling column all the height left after AuthHomeIndicator. The
        // indicator therefore stays pinned to the bottom while the logo and buttons scroll above
        // it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo sits inside the scroll area, so on short screens it scrolls away together
            // with the buttons.
            AuthLogoHeader()
            Column(
                modifier = Modifier
                    .width(ContentMaxWidth)
                    .padding(top = SectionGap, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(InnerGap),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "RLGram",
                    color = colors.onBackground,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                // These buttons call the navigation callbacks directly. The block check on submit
                // happens only inside the login and register forms.
                AuthPrimaryButton(text = "Вход", onClick = onLoginClick)
                AuthPrimaryButton(text = "Регистрация", onClick = onRegisterClick)
                // As on the login screen, the download button shows only with a block message and
                // a link.
                versionBlockedMessage?.let { msg ->
                    Text(
                        text = msg,
                        color = colors.error,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        textAlign = TextAlign.Center
                    )
                    // Both values must be non-null for the button to appear. The click itself
                    // calls only onDownloadClick, so downloadUrl only decides whether the button
                    // is shown.
                    if (downloadUrl != null && onDownloadClick != null) {
                        AuthPrimaryButton(text = "Скачать APK", onClick = onDownloadClick)
                    }
                }
            }
        }
        // Placed outside the weighted column, so it is laid out after the scroll area takes its
        // share and is never scrolled.
        AuthHomeIndicator()
    }
}

// ───────────────────────────────────────── LOGIN ─────────────────────────────────────────

@Composable
fun LoginScreen(
    versionBlockedMessage: String?,
    onDownloadClick: (() -> Unit)? = null,
    onLoginClick: (String, String, (String) -> Unit) -> Unit,
    onRegisterClick: () -> Unit
) {
    // Plain remember, not rememberSaveable. The typed text survives recomposition but not
    // recreation of the composition, for example on a configuration change.
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // An empty string means "no message"; the error Text further down is shown only when this is
    // non-empty.
    var errorMessage by remember { mutableStateOf("") }
    val colors = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(extra.scaffold),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Same split as on the welcome page: the weighted column scrolls and the home indicator
        // stays below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AuthLogoHeader()

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = SectionGap, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(SectionGap),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(CopyGap),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Авторизуйтесь в свой аккаунт",
                        modifier = Modifier.width(248.dp),
                        color = colors.onBackground,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.SansSerif,
                        lineHeight = 24.sp,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = "",
                        modifier = Modifier.width(166.dp),
                        color = colors.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily.SansSerif,
                        lineHeight = 21.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // The handler is remembered with no keys, so one lambda is kept for the whole life
                // of the screen. It stays correct because it writes through the delegated state
                // rather than capturing values.
                AuthTextField(
                    value = login,
                    onValueChange = remember {
                        { value ->
                            login = value
                            // Any edit clears the previous message, so a stale validation or
                            // server error disappears as soon as the user starts correcting the
                            // input.
                            errorMessage = ""
                        }
                    },
                    placeholder = "Логин"
                )

                Column(
                    verticalArrangement = Arrangement.spacedBy(InnerGap),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AuthTextField(
                        value = password,
                        onValueChange = remember {
                            { value ->
                                password = value
                                errorMessage = ""
                            }
                        },
                        placeholder = "Пароль",
                        isPassword = true
                    )

                    // enabled is always true here. Pressing is never blocked at the button level;
                    // every check happens inside the click lambda.
                    AuthPrimaryButton(
                        text = "Вход",
                        enabled = true,
                        onClick = remember(versionBlockedMessage, onLoginClick) {
                            {
                                // The click lambda is remembered with versionBlockedMessage and
                                // onLoginClick as keys, so it is rebuilt when either changes.
                                // login and password are state reads made at click time, so they
                                // need no key.
                                val serverBlockMsg = versionBlockedMessage
                                // Order of checks: the block message wins over everything. For
                                // example, with valid input and a non-null block message, pressing
                                // only copies that message into errorMessage, and onLoginClick is
                                // never called.
                                when {
                                    serverBlockMsg != null -> errorMessage = serverBlockMsg
                                    else -> {
                                        // A null result means the input passed; any other value is
                                        // the text to show. The login is validated as typed, and
                                        // only the copy sent to onLoginClick is trimmed.
                                        val validationError = validateLoginAndPassword(login, password)
                                        if (validationError != null) {
                                            errorMessage = validationError
                                        } else {
                                            // The password is sent unchanged. The trailing lambda
                                            // lets the caller report a result at any later time;
                                            // writing errorMessage triggers recomposition and
                                            // shows the text under the form.
                                            onLoginClick(
                                                login.trim(),
                                                password
                                            ) { message ->
                                                errorMessage = message
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    )
                }

                // Shown whenever a block message is present, even before the user presses
                // anything.
                versionBlockedMessage?.let { msg ->
                    Text(
                        text = msg,
                        modifier = Modifier.width(ContentMaxWidth),
                        color = colors.error,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        textAlign = TextAlign.Center
                    )
                    // onDownloadClick defaults to null, so callers that pass nothing get the block
                    // text without a download button.
                    onDownloadClick?.let { onDown ->
                        Spacer(modifier = Modifier.height(8.dp))
                        // «Скачать APK» внутри блока ошибки версии.
                        AuthPrimaryButton(
                            text = "Скачать APK",
                            enabled = true,
                            onDown
                        )
                    }
                }

                // After a blocked press the same block text is copied into errorMessage, so it
                // appears here as well as in the block above.
                if (errorMessage.isNotEmpty()) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier.width(ContentMaxWidth),
                        color = colors.error,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // clickable comes before padding in the chain, so the 4dp vertical padding lies
                // inside the tappable area and enlarges the touch target.
                Text(
                    text = "Еще не зарегистрированы?",
                    modifier = Modifier
                        .width(ContentMaxWidth)
                        .clickable(onClick = onRegisterClick)
                        .padding(vertical = 4.dp),
                    color = extra.mutedDim,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily.SansSerif,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Home Indicator внизу экрана.
        AuthHomeIndicator()
    }
}

// ───────────────────────────────────────── REGISTER ──────────────────────────────────────

@Composable
fun RegisterScreen(
    versionBlockedMessage: String?,
    onDownloadClick: (() -> Unit)? = null,
    onRegisterClick: (String, String, String, (String, Boolean) -> Unit) -> Unit,
    onBackToLogin: () -> Unit
) {
    // Separate state for each of the three fields, plus a message and the isError flag that picks
    // the message colour.
    var login by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf("") }
    // Local validation failures and block messages set this to true. The server callback may set
    // it to false to show a non-error message in the other colour.
    var isError by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(extra.scaffold),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AuthLogoHeader()

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = SectionGap, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(SectionGap),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(CopyGap),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Зарегистрируйтесь в RLGram",
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.onBackground,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.SansSerif,
                        lineHeight = 24.sp,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = "Введите ник, логин и пароль",
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily.SansSerif,
                        lineHeight = 21.sp,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = "Логин и пароль — от 6 до 10 символов",
                        modifier = Modifier.fillMaxWidth(),
                        color = extra.mutedDim,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily.SansSerif,
                        lineHeight = 18.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // Every edit first passes through trimLoginField inside AuthTextField, and the
                // result then passes through trimNicknameField here. The nickname is therefore
                // filtered twice, in that order.
                AuthTextField(
                    value = nickname,
                    onValueChange = remember {
                        { value ->
                            nickname = trimNicknameField(value)
                            // As on the login screen, editing any field clears the message; it
                            // also resets isError so the next message starts from the default.
                            errorMessage = ""
                            isError = false
                        }
                    },
                    placeholder = "Ник (как вас видят другие)"
                )

                // Only the trimLoginField filter in AuthTextField applies to the login field.
                AuthTextField(
                    value = login,
                    onValueChange = remember {
                        { value ->
                            login = value
                            errorMessage = ""
                            isError = false
                        }
                    },
                    placeholder = "Логин (для входа)"
                )

                Column(
                    verticalArrangement = Arrangement.spacedBy(InnerGap),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AuthTextField(
                        value = password,
                        onValueChange = remember {
                            { value ->
                                password = value
                                errorMessage = ""
                                isError = false
                            }
                        },
                        placeholder = "Пароль",
                        isPassword = true
                    )

                    // The remember keys on the click lambda mirror the login screen: the lambda is
                    // rebuilt when the block message or the callback changes, and the field values
                    // are read at click time.
                    AuthPrimaryButton(
                        text = "Зарегистрироваться",
                        enabled = true,
                        onClick = remember(versionBlockedMessage, onRegisterClick) {
                            {
                                val serverBlockMsg = versionBlockedMessage
                                when {
                                    // A block message is treated as an error, so it is shown with
                                    // isError true and onRegisterClick is never reached.
                                    serverBlockMsg != null -> {
                                        errorMessage = serverBlockMsg
                                        isError = true
                                    }
                                    else -> {
                                        // Unlike the login screen, login and nickname are trimmed
                                        // before validation. The values checked are the same
                                        // values sent to onRegisterClick.
                                        val trimmedLogin = login.trim()
                                        val trimmedNick = nickname.trim()
                                        val loginError = validateLoginAndPassword(trimmedLogin, password)
                                        // The nickname is checked only when login and password
                                        // pass, so the user sees one message at a time. For
                                        // example, with a bad login and a bad nickname, only the
                                        // login error is shown; after the login is fixed, the
                                        // nickname error appears on the next press.
                                        val nickError = if (loginError == null) validateNickname(trimmedNick) else null
                                        when {
                                            loginError != null -> {
                                                errorMessage = loginError
                                                isError = true
                                            }
                                            nickError != null -> {
                                                errorMessage = nickError
                                                isError = true
                                            }
                                            else -> {
                                                // The password is passed untrimmed. The callback
                                                // reports a message and a flag, and both are written
                                                // to state so the result text and its colour update
                                                // together.
                                                onRegisterClick(
                                                    trimmedLogin,
                                                    trimmedNick,
                                                    password
                                                ) { message, error ->
                                                    errorMessage = message
                                                    // false here makes the message use the fixed colour
                                                    // literal instead of colors.error.
                                                    isError = error
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    )
                }

                // The same block-message-and-download layout as on the login screen.
                versionBlockedMessage?.let { msg ->
                    Text(
                        text = msg,
                        modifier = Modifier.width(ContentMaxWidth),
                        color = colors.error,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        textAlign = TextAlign.Center
                    )
                    // The download button appears only when a callback is supplied; the parameter
                    // defaults to null.
                    onDownloadClick?.let { onDown ->
                        Spacer(modifier = Modifier.height(8.dp))
                        // «Скачать APK» внутри блока ошибки версии.
                        AuthPrimaryButton(
                            text = "Скачать APK",
                            enabled = true,
                            onDown
                        )
                    }
                }

                // Colour depends on isError: the theme's error colour for local failures and
                // blocks, and the literal colour when the callback reports false.
                if (errorMessage.isNotEmpty()) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier.width(ContentMaxWidth),
                        color = if (isError) colors.error else Color(0xFF7FD67F),
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // The padding sits after clickable, so the padded area is also tappable.
                Text(
                    text = "Уже зарегистрированы? Авторизуйтесь",
                    modifier = Modifier
                        .width(ContentMaxWidth)
                        .clickable(onClick = onBackToLogin)
                        .padding(vertical = 4.dp),
                    color = extra.mutedDim,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily.SansSerif,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Center
                )

                // Static agreement text with extra bottom padding, so it does not sit directly
                // against the home indicator area.
                Text(
                    text = "Регистрируясь в RLGram, вы принимаете условия Пользовательского соглашения и подтверждаете, что не являетесь террористом и не причастны к запрещенной деятельности.",
                    modifier = Modifier
                        .width(ContentMaxWidth)
                        .padding(bottom = 8.dp),
                    color = extra.mutedDim,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily.SansSerif,
                    lineHeight = 19.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Home Indicator внизу экрана.
        AuthHomeIndicator()
    }
}

// ───────────────────────────────────────── HELPERS ───────────────────────────────────────

@Composable
private fun AuthLogoHeader() {
    // A full-width box centres the fixed-size logo horizontally, and the top padding pushes it
    // down from the screen edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 57.dp),
        contentAlignment = Alignment.Center
    ) {
        // ContentScale.Fit scales the drawable to fit inside the 197dp square without cropping and
        // keeps its aspect ratio.
        Image(
            painter = painterResource(id = R.drawable.rlgram_artwork_logo),
            contentDescription = "Логотип RLGram",
            modifier = Modifier.size(197.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Draws a centred rounded bar at the bottom of each screen, inside a fixed-height strip that also
 * takes the navigation-bar inset.
 */
@Composable
private fun AuthHomeIndicator() {
    val colors = MaterialTheme.colorScheme
    // height is applied before navigationBarsPadding, so the inset is taken out of the fixed 34dp
    // strip rather than added to it. The bar is then aligned to the strip's bottom centre.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .navigationBarsPadding(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The 8dp bottom padding lifts the bar off the bottom edge of the strip.
        Box(
            modifier = Modifier.padding(bottom = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The corner radius is far larger than half the 5dp height. Compose clamps it, so both
            // ends come out fully rounded.
            Box(
                modifier = Modifier
                    .width(134.dp)
                    .height(5.dp)
                    .background(
                        color = colors.onBackground,
                        shape = RoundedCornerShape(100.dp)
                    )
            )
        }
    }
}

// Поле ввода: 327dp, 52dp, радиус 8dp, шрифт 15sp; ввод обрезается через trimLoginField.
@Composable
private fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isPassword: Boolean = false
) {
    val colors = MaterialTheme.colorScheme
    val extra = RLGramTheme.extra

    // The handler is remembered with onValueChange as its key, so it is rebuilt when the caller
    // passes a new handler. The caller's handler only ever receives the filtered text.
    OutlinedTextField(
        value = value,
        onValueChange = remember(onValueChange) { { onValueChange(trimLoginField(it)) } },
        modifier = Modifier
            .width(ContentMaxWidth)
            .defaultMinSize(minHeight = FieldMinHeight),
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        visualTransformation = if (isPassword) {
            // Masking is visual only: the state holds the real password text, and callers receive
            // it unmasked.
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        textStyle = TextStyle(
            color = colors.onSurface,
            fontSize = 15.sp,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 20.sp
        ),
        placeholder = {
            Text(
                text = placeholder,
                color = extra.mutedDim,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 20.sp
            )
        },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = colors.onSurface,
            unfocusedTextColor = colors.onSurface,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            disabledContainerColor = colors.surface,
            cursorColor = colors.primary,
            focusedBorderColor = colors.outline,
            unfocusedBorderColor = colors.outline
        )
    )
}

/**
 * A full-width, fixed-height flat button used for every action on these screens. enabled defaults
 * to true, and every call here leaves it true.
 */
@Composable
private fun AuthPrimaryButton(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme

    // The container uses the surface colour with zero elevation, so the button matches the text
    // fields. Zero vertical content padding keeps the label inside the 52dp height.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .width(ContentMaxWidth)
            .height(PrimaryButtonHeight),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.surface,
            contentColor = colors.onSurface
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
    ) {
        // The label is not limited to one line. A long label gets only the fixed 52dp height and
        // the 16dp horizontal padding.
        Text(
            text = text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 20.sp
        )
    }
}
