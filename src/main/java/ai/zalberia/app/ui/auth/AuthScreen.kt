/*
 * Draws the sign-in screen and runs three ways of signing in: email and password, a code sent by
 * email, and an OAuth redirect to Apple or Google. AuthScreen owns all the state and passes values
 * and callbacks down to PasswordLoginContent or CodeLoginContent, which hold no state of their
 * own. Requests run in a coroutine scope tied to the composition. Each request sets a busy flag
 * first, and that flag disables every input until the request returns. Success is never taken from
 * a request result: the screen watches Clerk.userFlow and calls onAuthenticated once a user
 * appears. The helpers at the end switch modes by clearing the code-flow state through setter
 * lambdas.
 */
package ai.zalberia.app.ui.auth

import ai.zalberia.app.R
import ai.zalberia.app.core.AppGraph
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.SubcomposeAsyncImage
import com.dradalin.api.Clerk
import com.dradalin.api.network.serialization.onFailure
import com.dradalin.api.network.serialization.onSuccess
import com.dradalin.api.signin.SignIn
import com.dradalin.api.sso.OAuthProvider
import com.dradalin.api.sso.getLogoUrl
import kotlinx.coroutines.launch

/**
 * Mode values are plain strings compared with ==. Only MODE_CODE shows the code flow, so any other
 * value falls through to the password form.
 */
private const val MODE_PASSWORD = "password"
private const val MODE_CODE = "code"
/**
 * These keys are stored in activeProvider so that only the tapped social button shows a spinner.
 * At the mapping below, OAuthProvider.APPLE becomes "apple" and every other provider becomes
 * "google".
 */
private const val PROVIDER_APPLE = "apple"
private const val PROVIDER_GOOGLE = "google"

/**
 * Fixed palette for this screen only. It does not follow MaterialTheme colours, so the screen
 * looks the same under a dark theme.
 */
private val AuthCanvas = Color(0xFFF5F1EB)
private val AuthInk = Color(0xFF181713)
private val AuthMuted = Color(0xFF6E675E)
private val AuthBorder = Color(0xFFE6DED2)
private val AuthField = Color(0xFFFFF9F2)
private val AuthAccent = Color(0xFFE67E22)
private val AuthAccentSoft = Color(0xFFF5D9BD)
private val AuthDanger = Color(0xFFC84C4C)
private val AuthDangerBg = Color(0xFFFFF1F0)
private val AuthApple = Color(0xFF171717)

/**
 * Hosts the whole sign-in flow and calls onAuthenticated each time the observed user changes to a
 * non-null value. The caller is expected to navigate away at that point. Until then the screen
 * keeps showing the form and any error.
 */
@Composable
fun AuthScreen(onAuthenticated: () -> Unit) {
    // A non-null user is the single signal of success for all three flows, so handlers never
    // navigate themselves. collectAsStateWithLifecycle gathers updates only while the lifecycle is
    // at least STARTED.
    val user by Clerk.userFlow.collectAsStateWithLifecycle()
    // The context is captured during composition so the verify coroutine can read a string
    // resource after composition has finished.
    val context = LocalContext.current
    // Mode and inputs are held with rememberSaveable, so they survive rotation; the busy flags use
    // remember, since the request that would clear them does not survive. Strings are used for
    // mode so it saves without a custom saver.
    var mode by rememberSaveable { mutableStateOf(MODE_PASSWORD) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    // Set while an OAuth redirect is in progress. It is cleared only on failure here, or by the
    // user effect once sign-in lands, so it stays busy across the redirect.
    var activeProvider by remember { mutableStateOf<String?>(null) }
    var sendingCode by remember { mutableStateOf(false) }
    var verifyingCode by remember { mutableStateOf(false) }
    var passwordSubmitting by remember { mutableStateOf(false) }
    // Unlike the busy flags, the error message is saveable, so the banner survives rotation.
    var authError by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // busy is true while any request is in flight. For example, sendingCode alone makes it true,
    // and through enabled = !busy that disables every field and button in both forms.
    val isCodeMode = mode == MODE_CODE
    val busy = activeProvider != null || sendingCode || verifyingCode || passwordSubmitting

    // In code mode, system back returns to the password form instead of leaving the screen. While
    // a request runs, back is consumed and ignored. In password mode the handler is disabled, so
    // back gets its default handling.
    BackHandler(enabled = isCodeMode) {
        if (busy) return@BackHandler
        resetToPasswordLogin(
            onModeChanged = { mode = it },
            onCodeChanged = { code = it },
            onCodeSentChanged = { codeSent = it },
            onErrorChanged = { authError = it },
            onSendingChanged = { sendingCode = it },
            onVerifyingChanged = { verifyingCode = it },
        )
    }

    // Keyed on user, so it reruns only when the user value changes. It clears all flags so no
    // spinner or error lingers, then hands off. A null user does nothing.
    LaunchedEffect(user) {
        if (user != null) {
            activeProvider = null
            sendingCode = false
            verifyingCode = false
            passwordSubmitting = false
            authError = null
            onAuthenticated()
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = AuthCanvas,
    ) {
        // Once a user exists, only the empty canvas is drawn, so the form does not flash while the
        // caller navigates away.
        if (user != null) return@Surface

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            AuthCanvas,
                            Color(0xFFF9F6F1),
                            Color(0xFFFFFFFF),
                        ),
                    ),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Drawn first inside the Box so the circles sit behind the form.
            DecorativeBackdrop()

            // imePadding shrinks this box above the keyboard, and Center keeps the form centred in
            // what space is left.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 24.dp, vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                // fillMaxWidth comes before widthIn, so the column fills narrow screens but stops
                // at 420dp on wide ones.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // The start-over button appears only in code mode. It does the same reset as
                    // system back, but is disabled rather than ignored while busy.
                    if (isCodeMode) {
                        TextButton(
                            onClick = {
                                resetToPasswordLogin(
                                    onModeChanged = { mode = it },
                                    onCodeChanged = { code = it },
                                    onCodeSentChanged = { codeSent = it },
                                    onErrorChanged = { authError = it },
                                    onSendingChanged = { sendingCode = it },
                                    onVerifyingChanged = { verifyingCode = it },
                                )
                            },
                            modifier = Modifier.align(Alignment.Start),
                            enabled = !busy,
                            colors = ButtonDefaults.textButtonColors(contentColor = AuthMuted),
                        ) {
                            Text(stringResource(R.string.auth_start_over))
                        }
                    }

                    Text(
                        stringResource(R.string.auth_welcome_back),
                        color = AuthInk,
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
                    )

                    // The banner appears only when authError is set. It holds either the first
                    // server error's longMessage or one of this screen's own strings.
                    authError?.let { error -> ErrorBanner(error) }

                    if (isCodeMode) {
                        CodeLoginContent(
                            email = email,
                            onEmailChange = {
                                if (it.trim() != email.trim()) codeSent = false
                                email = it
                            },
                            code = code,
                            onCodeChange = { code = it },
                            codeSent = codeSent,
                            sendingCode = sendingCode,
                            verifyingCode = verifyingCode,
                            enabled = !busy,
                            onSendCode = {
                                scope.launch {
                                    // The flag is set inside the coroutine before the suspending
                                    // call, so the spinner and disabled inputs last exactly as
                                    // long as the request.
                                    sendingCode = true
                                    authError = null
                                    // Starts a fresh sign-in using the email-code strategy with
                                    // the trimmed address. On success the code field is revealed
                                    // and any old code is cleared.
                                    SignIn.create(SignIn.CreateParams.Strategy.EmailCode(email.trim()))
                                        .onSuccess {
                                            codeSent = true
                                            code = ""
                                        }
                                        .onFailure { authError = it.error?.errors?.firstOrNull()?.longMessage }
                                    // Reset after either outcome, because onSuccess and onFailure
                                    // return before this line runs.
                                    sendingCode = false
                                }
                            },
                            onVerifyCode = {
                                scope.launch {
                                    verifyingCode = true
                                    authError = null
                                    // Verification uses the sign-in attempt Clerk currently holds.
                                    // If there is none, the auth_code_expired string is shown
                                    // instead of making a request.
                                    val signIn = Clerk.signIn
                                    if (signIn == null) {
                                        authError = context.getString(R.string.auth_code_expired)
                                    } else {
                                        // The trimmed code is sent as the first factor. A returned
                                        // sign-in goes to handleSignInResult, which turns any
                                        // status that is not yet complete into an error message.
                                        signIn.attemptFirstFactor(SignIn.AttemptFirstFactorParams.EmailCode(code.trim()))
                                            .onSuccess { result -> handleSignInResult(result) { authError = it } }
                                            .onFailure { authError = it.error?.errors?.firstOrNull()?.longMessage }
                                    }
                                    verifyingCode = false
                                }
                            },
                            onResendCode = {
                                scope.launch {
                                    // Resend creates a new email-code sign-in for the same trimmed
                                    // email and clears the typed code. codeSent is already true,
                                    // so the code field stays visible, and only failure is handled
                                    // here.
                                    sendingCode = true
                                    authError = null
                                    code = ""
                                    SignIn.create(SignIn.CreateParams.Strategy.EmailCode(email.trim()))
                                        .onFailure { authError = it.error?.errors?.firstOrNull()?.longMessage }
                                    sendingCode = false
                                }
                            },
                            onSwitchToPassword = {
                                resetToPasswordLogin(
                                    onModeChanged = { mode = it },
                                    onCodeChanged = { code = it },
                                    onCodeSentChanged = { codeSent = it },
                                    onErrorChanged = { authError = it },
                                    onSendingChanged = { sendingCode = it },
                                    onVerifyingChanged = { verifyingCode = it },
                                )
                            },
                        )
                    } else {
                        // In the password form, typing in either field clears authError, so a
                        // stale message disappears as soon as the user edits.
                        PasswordLoginContent(
                            email = email,
                            onEmailChange = {
                                email = it
                                authError = null
                            },
                            password = password,
                            onPasswordChange = {
                                password = it
                                authError = null
                            },
                            passwordVisible = passwordVisible,
                            onPasswordVisibilityToggle = { passwordVisible = !passwordVisible },
                            passwordSubmitting = passwordSubmitting,
                            activeProvider = activeProvider,
                            enabled = !busy,
                            onPasswordSignIn = {
                                scope.launch {
                                    // Same pattern as the code flow: the flag goes up before the
                                    // call and comes down after, whatever the outcome.
                                    passwordSubmitting = true
                                    authError = null
                                    // The email is trimmed but the password is sent exactly as
                                    // typed, so leading or trailing spaces in it count.
                                    SignIn.create(
                                        SignIn.CreateParams.Strategy.Password(
                                            identifier = email.trim(),
                                            password = password,
                                        ),
                                    )
                                        .onSuccess { result -> handleSignInResult(result) { authError = it } }
                                        .onFailure { authError = it.error?.errors?.firstOrNull()?.longMessage }
                                    // Cleared after success as well. A COMPLETE status then leaves
                                    // the form disabled only until the user flow delivers the
                                    // user.
                                    passwordSubmitting = false
                                }
                            },
                            onSocialSignIn = { provider ->
                                scope.launch {
                                    // The provider is recorded before the redirect starts, so the
                                    // matching button shows a spinner and busy locks the form
                                    // during the browser round trip.
                                    activeProvider =
                                        if (provider == OAuthProvider.APPLE) PROVIDER_APPLE else PROVIDER_GOOGLE
                                    authError = null
                                    // Only failure is handled. On success activeProvider stays set
                                    // until the user effect clears it.
                                    SignIn.authenticateWithRedirect(SignIn.AuthenticateWithRedirectParams.OAuth(provider))
                                        .onFailure {
                                            activeProvider = null
                                            authError = it.error?.errors?.firstOrNull()?.longMessage
                                        }
                                }
                            },
                            onSwitchToCode = {
                                moveToCodeLogin(
                                    onModeChanged = { mode = it },
                                    onCodeChanged = { code = it },
                                    onCodeSentChanged = { codeSent = it },
                                    onErrorChanged = { authError = it },
                                    onSendingChanged = { sendingCode = it },
                                    onVerifyingChanged = { verifyingCode = it },
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * The password form has no state of its own. Every value comes from AuthScreen, and every change
 * goes back through a callback.
 */
@Composable
private fun PasswordLoginContent(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    passwordVisible: Boolean,
    onPasswordVisibilityToggle: () -> Unit,
    passwordSubmitting: Boolean,
    activeProvider: String?,
    enabled: Boolean,
    onPasswordSignIn: () -> Unit,
    onSocialSignIn: (OAuthProvider) -> Unit,
    onSwitchToCode: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The email field uses ImeAction.Next, so the keyboard action moves focus on to the
        // password field.
        AuthTextField(
            value = email,
            onValueChange = onEmailChange,
            label = stringResource(R.string.auth_email),
            leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null, tint = AuthMuted) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
            ),
            enabled = enabled,
        )
        // The password is masked unless passwordVisible is true. The keyboard Done action uses the
        // same guard as the sign-in button: trimmed email non-empty, password not blank, and not
        // busy.
        AuthTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = stringResource(R.string.auth_password),
            leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null, tint = AuthMuted) },
            trailingIcon = {
                IconButton(onClick = onPasswordVisibilityToggle, enabled = enabled) {
                    // The icon shows the action a tap will take: VisibilityOff while the password
                    // is shown, Visibility while it is masked.
                    Icon(
                        if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = null,
                        tint = AuthMuted,
                    )
                }
            },
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    if (email.trim().isNotEmpty() && password.isNotBlank() && enabled) onPasswordSignIn()
                },
            ),
            enabled = enabled,
        )
        // The button is enabled only with a non-empty trimmed email, a non-blank password and no
        // request running. For example, an email of "  " keeps it disabled.
        PrimaryAuthButton(
            text = stringResource(R.string.auth_sign_in),
            loading = passwordSubmitting,
            enabled = email.trim().isNotEmpty() && password.isNotBlank() && enabled,
            onClick = onPasswordSignIn,
        )

        // A divider separating password sign-in from the social buttons.
        AuthDivider(stringResource(R.string.auth_or_continue_with))

        // loading compares activeProvider with this button's own key, so a Google redirect leaves
        // the Apple button showing its logo but disabled.
        SocialSignInButton(
            provider = OAuthProvider.APPLE,
            text = stringResource(R.string.auth_continue_with_apple),
            loading = activeProvider == PROVIDER_APPLE,
            enabled = enabled,
            containerColor = Color.White,
            contentColor = AuthInk,
            borderColor = AuthBorder,
            onClick = { onSocialSignIn(OAuthProvider.APPLE) },
        )
        SocialSignInButton(
            provider = OAuthProvider.GOOGLE,
            text = stringResource(R.string.auth_continue_with_google),
            loading = activeProvider == PROVIDER_GOOGLE,
            enabled = enabled,
            containerColor = Color.White,
            contentColor = AuthInk,
            borderColor = AuthBorder,
            onClick = { onSocialSignIn(OAuthProvider.GOOGLE) },
        )

        // Moves to the code flow through moveToCodeLogin, keeping the email already typed.
        TextButton(
            onClick = onSwitchToCode,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            colors = ButtonDefaults.textButtonColors(contentColor = AuthAccent),
        ) {
            Text(stringResource(R.string.auth_switch_to_code))
        }
    }
}

/**
 * The code form works in two stages chosen by codeSent. Before a code is sent, it shows only the
 * email field and a Send button. After a code is sent, it adds a confirmation note, a code field,
 * Verify and Resend.
 */
@Composable
private fun CodeLoginContent(
    email: String,
    onEmailChange: (String) -> Unit,
    code: String,
    onCodeChange: (String) -> Unit,
    codeSent: Boolean,
    sendingCode: Boolean,
    verifyingCode: Boolean,
    enabled: Boolean,
    onSendCode: () -> Unit,
    onVerifyCode: () -> Unit,
    onResendCode: () -> Unit,
    onSwitchToPassword: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Before a code is sent, the keyboard action is Done and it sends the code when the
        // trimmed email is non-empty. Afterwards it becomes Next, so the onDone guard never fires.
        AuthTextField(
            value = email,
            onValueChange = onEmailChange,
            label = stringResource(R.string.auth_email),
            leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null, tint = AuthMuted) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = if (codeSent) ImeAction.Next else ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    if (!codeSent && email.trim().isNotEmpty() && enabled) onSendCode()
                },
            ),
            enabled = enabled,
        )

        // The confirmation note and the code field exist only after a successful send. The note
        // quotes the trimmed email the code went to.
        if (codeSent) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = AuthAccentSoft.copy(alpha = 0.35f),
                border = BorderStroke(1.dp, AuthAccentSoft),
            ) {
                Text(
                    stringResource(R.string.auth_code_sent_to, email.trim()),
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    color = AuthInk,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // A numeric keyboard is requested, but the input is not filtered. Done verifies only
            // when the trimmed code is at least six characters: "12345" does nothing, while
            // "123456" calls onVerifyCode.
            AuthTextField(
                value = code,
                onValueChange = onCodeChange,
                label = stringResource(R.string.auth_verification_code),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (code.trim().length >= 6 && enabled) onVerifyCode()
                    },
                ),
                enabled = enabled,
            )
        }

        // One button serves both stages. With codeSent false it shows Send, spins on sendingCode
        // and needs a non-empty email. With codeSent true it shows Verify, spins on verifyingCode
        // and needs at least six characters of code.
        PrimaryAuthButton(
            text = if (codeSent) stringResource(R.string.auth_verify_and_sign_in)
            else stringResource(R.string.auth_send_code),
            loading = if (codeSent) verifyingCode else sendingCode,
            enabled = if (codeSent) code.trim().length >= 6 && enabled
                else email.trim().isNotEmpty() && enabled,
            onClick = if (codeSent) onVerifyCode else onSendCode,
        )

        // Resend is offered only after a first code has gone out.
        if (codeSent) {
            TextButton(
                onClick = onResendCode,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                colors = ButtonDefaults.textButtonColors(contentColor = AuthMuted),
            ) {
                Text(stringResource(R.string.auth_resend_code))
            }
        }

        // Returns to the password form through resetToPasswordLogin, which clears the code-flow
        // state.
        TextButton(
            onClick = onSwitchToPassword,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            colors = ButtonDefaults.textButtonColors(contentColor = AuthAccent),
        ) {
            Text(stringResource(R.string.auth_switch_to_password))
        }
    }
}

/**
 * A shared single-line field with the screen's shape and colours. The caller's modifier is
 * extended with fillMaxWidth, so every field spans the column.
 */
@Composable
private fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    leadingIcon: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    enabled: Boolean = true,
) {
    // Disabled colours are faded copies of the normal ones, so fields stay readable while a
    // request locks them.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = AuthInk,
            unfocusedTextColor = AuthInk,
            disabledTextColor = AuthInk.copy(alpha = 0.7f),
            focusedContainerColor = AuthField,
            unfocusedContainerColor = AuthField,
            disabledContainerColor = AuthField.copy(alpha = 0.68f),
            cursorColor = AuthAccent,
            focusedBorderColor = AuthAccent,
            unfocusedBorderColor = AuthBorder,
            disabledBorderColor = AuthBorder.copy(alpha = 0.7f),
            focusedLabelColor = AuthAccent,
            unfocusedLabelColor = AuthMuted,
            disabledLabelColor = AuthMuted.copy(alpha = 0.7f),
        ),
    )
}

/**
 * The main action button. loading swaps the label for a spinner but does not block clicks by
 * itself. Callers pass an enabled value that already includes busy.
 */
@Composable
private fun PrimaryAuthButton(
    text: String,
    loading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = AuthAccent,
            contentColor = Color.White,
            disabledContainerColor = AuthAccent.copy(alpha = 0.4f),
            disabledContentColor = Color.White.copy(alpha = 0.8f),
        ),
    ) {
        // The spinner is 20dp inside a 56dp button, so swapping it in does not change the button's
        // height.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * An outlined button for one OAuth provider. Its colours come from the caller, and the disabled
 * state fades them to 70% and 75% alpha.
 */
@Composable
private fun SocialSignInButton(
    provider: OAuthProvider,
    text: String,
    loading: Boolean,
    enabled: Boolean,
    containerColor: Color,
    contentColor: Color,
    borderColor: Color,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = containerColor.copy(alpha = 0.7f),
            disabledContentColor = contentColor.copy(alpha = 0.75f),
        ),
        border = BorderStroke(1.dp, borderColor),
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = contentColor,
                strokeWidth = 2.dp,
            )
        } else {
            // The 20dp logo plus the 12dp spacer take 32dp on the left, and the trailing 32dp
            // spacer balances them. That keeps the weighted, centred text centred across the whole
            // button.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ProviderLogo(provider = provider)
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = text,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Medium),
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.width(32.dp))
            }
        }
    }
}

/**
 * Uses the provider's logo URL when getLogoUrl returns a non-blank value. The letter badge is
 * shown while the image loads, if it fails, or when no URL exists.
 */
@Composable
private fun ProviderLogo(provider: OAuthProvider) {
    val logoUrl = provider.getLogoUrl()
    Box(
        modifier = Modifier.size(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (!logoUrl.isNullOrBlank()) {
            Surface(
                modifier = Modifier.size(20.dp),
                shape = RoundedCornerShape(6.dp),
                color = Color.White,
            ) {
                SubcomposeAsyncImage(
                    model = logoUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(1.dp),
                    contentScale = ContentScale.Fit,
                    loading = { ProviderFallback(provider) },
                    error = { ProviderFallback(provider) },
                )
            }
        } else {
            ProviderFallback(provider)
        }
    }
}

/**
 * A letter badge that stands in for the provider logo. Apple gets a dark badge with a white "A".
 * Every other provider gets a white bordered badge with a "G".
 */
@Composable
private fun ProviderFallback(provider: OAuthProvider) {
    val isApple = provider == OAuthProvider.APPLE
    val background = if (isApple) AuthApple else Color.White
    val foreground = if (isApple) Color.White else Color(0xFF4285F4)
    val border = if (isApple) Color.Transparent else AuthBorder
    val label = if (isApple) "A" else "G"

    // fillMaxSize fills the 20dp parent box. The clip and the border share the same 6dp corner
    // radius, so the border follows the rounded background.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .border(1.dp, border, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = foreground,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
        )
    }
}

/**
 * A centred label between two weighted lines. The two lines split whatever width the text leaves.
 */
@Composable
private fun AuthDivider(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = AuthBorder)
        Text(
            text,
            color = AuthMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = AuthBorder)
    }
}

/**
 * Shows an error message in a tinted card. The border uses the danger colour at 20% alpha so it
 * stays subtle.
 */
@Composable
private fun ErrorBanner(message: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = AuthDangerBg,
        border = BorderStroke(1.dp, AuthDanger.copy(alpha = 0.2f)),
    ) {
        Text(
            message,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            color = AuthDanger,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Three soft circles drawn behind the form, placed partly off-screen by their offsets. For
 * example, the 220dp circle is aligned top-end and shifted 70dp right, so about 70dp of it falls
 * past the edge.
 */
@Composable
private fun DecorativeBackdrop() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer(alpha = 0.98f),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .size(220.dp)
                .align(Alignment.TopEnd)
                .offset(x = 70.dp, y = (-10).dp)
                .clip(CircleShape)
                .background(Color(0xFFFFE8CF).copy(alpha = 0.7f)),
        )
        Box(
            modifier = Modifier
                .size(140.dp)
                .align(Alignment.TopStart)
                .offset(x = (-34).dp, y = 120.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.55f)),
        )
        Box(
            modifier = Modifier
                .size(280.dp)
                .align(Alignment.BottomStart)
                .offset(x = (-120).dp, y = 90.dp)
                .clip(CircleShape)
                .background(Color(0xFFFFF2DF).copy(alpha = 0.9f)),
        )
    }
}

// Reports a sign-in that still needs further steps; a completed sign-in is left to the user flow.
private fun handleSignInResult(signIn: SignIn, onNeedsMoreSteps: (String) -> Unit) {
    // Turns each incomplete status into a localized message. Any status not listed goes to the
    // generic string with the status's toString filled in. The string is read through
    // AppGraph.context because this runs inside a coroutine callback with no composable context.
    when (signIn.status) {
        SignIn.Status.COMPLETE -> Unit
        SignIn.Status.NEEDS_SECOND_FACTOR -> onNeedsMoreSteps(
            AppGraph.context.getString(R.string.auth_needs_second_factor),
        )
        SignIn.Status.NEEDS_CLIENT_TRUST -> onNeedsMoreSteps(
            AppGraph.context.getString(R.string.auth_needs_client_trust),
        )
        SignIn.Status.NEEDS_NEW_PASSWORD -> onNeedsMoreSteps(
            AppGraph.context.getString(R.string.auth_needs_new_password),
        )
        else -> onNeedsMoreSteps(
            AppGraph.context.getString(R.string.auth_needs_more_steps, signIn.status.toString()),
        )
    }
}

/**
 * Puts the screen back at the password form and clears every piece of code-flow state. Email and
 * password are left alone, so the user's input carries over. activeProvider and passwordSubmitting
 * are not touched, and callers only allow this while not busy.
 */
private fun resetToPasswordLogin(
    onModeChanged: (String) -> Unit,
    onCodeChanged: (String) -> Unit,
    onCodeSentChanged: (Boolean) -> Unit,
    onErrorChanged: (String?) -> Unit,
    onSendingChanged: (Boolean) -> Unit,
    onVerifyingChanged: (Boolean) -> Unit,
) {
    onModeChanged(MODE_PASSWORD)
    onCodeChanged("")
    onCodeSentChanged(false)
    onErrorChanged(null)
    onSendingChanged(false)
    onVerifyingChanged(false)
}

/**
 * Mirrors resetToPasswordLogin with only the mode value different. The code flow always starts at
 * the email stage with codeSent false and no leftover code or error.
 */
private fun moveToCodeLogin(
    onModeChanged: (String) -> Unit,
    onCodeChanged: (String) -> Unit,
    onCodeSentChanged: (Boolean) -> Unit,
    onErrorChanged: (String?) -> Unit,
    onSendingChanged: (Boolean) -> Unit,
    onVerifyingChanged: (Boolean) -> Unit,
) {
    onModeChanged(MODE_CODE)
    onCodeChanged("")
    onCodeSentChanged(false)
    onErrorChanged(null)
    onSendingChanged(false)
    onVerifyingChanged(false)
}
