/*
 * Holds all screen state for a phone client that sends typed text and images to a paired desktop,
 * and also tracks subscription entitlement and checkout. User edits and repository callbacks are
 * folded into one immutable UiState through `_uiState.update`, and the UI renders that state.
 * `submitContent` records a history snapshot and turns the draft into a queue of SendTasks in
 * paste order. `dispatchNextTask` then sends one task at a time, and the ack callbacks clear
 * `currentTask` and pull the next task. `sendQueue`, `currentTask`, `imageUploadJob` and
 * `awaitingPaymentReturn` are shared by these callbacks, the launched coroutines and the public
 * actions. Settings and the device id are stored in one SharedPreferences file and read back in
 * `init`.
 */
package com.quadevel.mvp

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quadevel.mvp.billing.BillingApi
import com.quadevel.mvp.clipboard.ClipboardWatcher
import com.quadevel.mvp.connection.ConnectionCallbacks
import com.quadevel.mvp.connection.ConnectionRepository
import com.quadevel.mvp.connection.ConnectionService
import com.quadevel.mvp.history.DraftSnapshotImage
import com.quadevel.mvp.history.HistoryBlockUi
import com.quadevel.mvp.history.HistoryStore
import com.quadevel.mvp.history.SendDraftSnapshot
import com.quadevel.mvp.i18n.AppI18n
import com.quadevel.mvp.i18n.AppLanguage
import com.quadevel.mvp.network.ConnectionState
import com.quadevel.mvp.network.ImageSendProgress
import com.quadevel.mvp.network.ImageSendResult
import com.quadevel.mvp.network.LanDiscovery
import com.quadevel.mvp.network.OutboundImageMeta
import com.quadevel.mvp.security.DeviceIdentity
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.math.min

const val DEFAULT_SERVER_URL = ""
/**
 * Reserved id for the text block among the pending item ids.
 */
const val TEXT_BLOCK_ID = "__TEXT__"

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every write goes through `update` with `copy`, so callbacks that change different fields at
     * the same time do not overwrite each other. `MutableStateFlow.update` can run its lambda
     * again when another write gets in first, so code inside these lambdas should only compute the
     * new value.
     */
    internal val _uiState = MutableStateFlow(UiState())
    // UI 订阅该状态进行渲染；由各回调与操作方法更新。
    val uiState: StateFlow<UiState> = _uiState

    /**
     * Uses the application context, so starting and stopping the service and the system-service
     * lookups do not depend on any Activity.
     */
    private val appContext = application.applicationContext
    /**
     * This is the same file that `resolveStableDeviceId` opens on its own on the next line, so the
     * device id, the connection settings and the language all live together under `PREFS_NAME`.
     */
    private val appPrefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Resolved once when the object is built. It is passed to `ConnectionRepository` and is also
     * the `userId` for every billing call.
     */
    private val stableDeviceId = resolveStableDeviceId(application)
    /**
     * Falls back to an empty value when `DeviceIdentity` throws, so a key-store failure does not
     * stop the ViewModel from being created.
     */
    private val devicePublicFingerprint = resolveDevicePublicFingerprint()
    // 负责本地历史持久化，返回可直接给 UI 的历史快照。
    private val historyStore = HistoryStore(application.applicationContext)
    // 串行发送队列：一次只处理一项任务，配合 currentTask 做 ACK 回推。
    private val sendQueue = ArrayDeque<SendTask>()
    /**
     * Non-null while one task waits for its ack. `dispatchNextTask` returns early while this is
     * set. For that reason, every ack handler, stop path and disconnect path sets it back to null
     * before the queue can move on.
     */
    private var currentTask: SendTask? = null
    /**
     * The coroutine that prepares and streams the current image. It is cancelled on disconnect, on
     * user cancel, in `stopSendPipeline`, when a result arrives and in `onCleared`.
     */
    private var imageUploadJob: Job? = null
    /**
     * Set when a checkout page has been opened, and set again when a refresh after returning from
     * payment fails. While it is true, `onHostResumed` runs an entitlement refresh. A successful
     * refresh or a cancel deep link clears it.
     */
    private var awaitingPaymentReturn = false
    /**
     * True only when the user saved a non-blank billing URL. While it is true, changes to the
     * server URL and LAN discovery leave `billingApiUrl` alone. Otherwise the billing URL is
     * derived from the server host each time.
     */
    internal var billingUrlManuallyConfigured: Boolean = false
    /**
     * Refers to the same `ConnectionRepository` object that the code also calls directly by its
     * type name.
     */
    internal val connectionRepository = ConnectionRepository

    /**
     * The repository calls these lambdas for connection, focus, slot, ack, progress, error,
     * heartbeat and reconnect events. `onCleared` swaps them for an empty `ConnectionCallbacks()`,
     * so events that arrive later no longer reach this instance.
     */
    private val connectionCallbacks = ConnectionCallbacks(
        onConnectionState = { state ->
            if (state == ConnectionState.DISCONNECTED || state == ConnectionState.RECONNECTING) {
                // A drop or reconnect throws away the local send pipeline. Clearing `currentTask`
                // matters here because `dispatchNextTask` refuses to start anything while it is
                // set.
                imageUploadJob?.cancel()
                imageUploadJob = null
                currentTask = null
                sendQueue.clear()
            }
            if (state == ConnectionState.DISCONNECTED) {
                // Only a full DISCONNECTED stops the foreground service; during RECONNECTING the
                // service is left running.
                ConnectionService.stop(appContext)
                ConnectionRepository.setForegroundServiceRunning(false)
            }
            _uiState.update {
                // RECONNECTING counts as disconnected for sending, so submit flags and image
                // progress are reset. PAIRED and ACTIVE clear the error and the reconnect
                // counters. For example, RECONNECTING with attempt 4 followed by PAIRED leaves
                // `reconnectAttempt` at 0 and a blank reason.
                val disconnected = state == ConnectionState.DISCONNECTED ||
                    state == ConnectionState.RECONNECTING
                val inFlight = state == ConnectionState.PAIRED || state == ConnectionState.ACTIVE
                it.copy(
                    connectionState = state,
                    isSubmitting = if (disconnected) false else it.isSubmitting,
                    canSend = if (disconnected) false else it.canSend,
                    imageTransferState = if (disconnected) "idle" else it.imageTransferState,
                    imageProgressPercent = if (disconnected) 0 else it.imageProgressPercent,
                    imageInFlightId = if (disconnected) "" else it.imageInFlightId,
                    activeImageLocalId = if (disconnected) "" else it.activeImageLocalId,
                    cancelRequestedImageId = if (disconnected) "" else it.cancelRequestedImageId,
                    errorMessage = if (inFlight) "" else it.errorMessage,
                    isForegroundServiceRunning = ConnectionRepository.isForegroundServiceRunning(),
                    reconnectAttempt = if (inFlight) 0 else it.reconnectAttempt,
                    reconnectReason = if (inFlight) "" else it.reconnectReason
                )
            }
        },
        onFocusState = { focus ->
            _uiState.update {
                // A focus change clears a leftover error only while the link is ACTIVE.
                it.copy(
                    focusState = focus,
                    errorMessage = if (it.connectionState == ConnectionState.ACTIVE) "" else it.errorMessage
                )
            }
        },
        onDeviceSlot = { slot ->
            _uiState.update {
                // `canSend` comes from the desktop's slot assignment. `submitContent` and
                // `startPendingImageUpload` both refuse to send when it is false, for example on a
                // standby device.
                it.copy(
                    deviceSlotState = slot.slotState,
                    canSend = slot.canSend,
                    activeDeviceId = slot.activeDeviceId,
                    activeDeviceName = slot.activeDeviceName,
                    standbyCount = slot.standbyCount
                )
            }
        },
        onSubmitAck = { ok, reason ->
            // ack 回到后，优先结算当前任务，再驱动队列继续下一步。
            handleSubmitResult(ok, reason)
        },
        onImageProgress = { progress ->
            handleImageProgress(progress)
        },
        onImageAck = { result ->
            handleImageResult(result)
        },
        onError = { message ->
            if (_uiState.value.imageTransferState == "sending") {
                // An error during an image upload ends the whole queue first, then marks the image
                // as failed. Errors at other times only surface the message and leave the pipeline
                // running.
                stopSendPipeline(errorMessage = message)
                _uiState.update {
                    it.copy(
                        imageTransferState = "failed",
                        imageErrorMessage = message,
                        errorMessage = message
                    )
                }
            } else {
                _uiState.update {
                    it.copy(
                        errorMessage = message,
                        snackbarMessage = message
                    )
                }
            }
        },
        onHeartbeatAck = { ackAtMs ->
            _uiState.update {
                // A heartbeat ack clears the reconnect reason unless the state is still
                // RECONNECTING.
                it.copy(
                    lastHeartbeatAckAtMs = ackAtMs,
                    reconnectReason = if (it.connectionState == ConnectionState.RECONNECTING) it.reconnectReason else ""
                )
            }
        },
        onReconnectAttempt = { attempt, reason ->
            _uiState.update {
                // Records the repository's current retry number and reason for the UI.
                it.copy(
                    reconnectAttempt = attempt,
                    reconnectReason = reason
                )
            }
            if (attempt >= 3 && attempt % 3 == 0) {
                viewModelScope.launch {
                    // The coroutine reads the state when it runs, which holds this attempt's
                    // values unless a later callback has already replaced them.
                    val state = _uiState.value
                    NotificationHelper.notifyReconnectAttempt(
                        context = appContext,
                        attempt = state.reconnectAttempt,
                        reason = state.reconnectReason
                    )
                }
            }
        }
    )

    // 已连接时把剪贴板文本连同其 SHA-256 同步给电脑端。
    private val clipboardWatcher = ClipboardWatcher(application.applicationContext) { text ->
        if (_uiState.value.connectionState == ConnectionState.ACTIVE ||
            _uiState.value.connectionState == ConnectionState.PAIRED
        ) {
            // The String overload of `sha256` gives 64 lowercase hex characters. Clipboard changes
            // made while not PAIRED or ACTIVE are dropped, not queued.
            val hash = sha256(text)
            connectionRepository.sendClipboard(text, hash)
        }
    }

    // 网络恢复时若仍在重连，重新发现电脑地址，让下一次重试连到新地址。
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // `onAvailable` is called on a `ConnectivityManager` thread. Launching in `viewModelScope`
        // moves the state check to the ViewModel's dispatcher, and it only acts while
        // reconnecting.
        override fun onAvailable(network: Network) {
            viewModelScope.launch {
                if (_uiState.value.connectionState == ConnectionState.RECONNECTING) rediscoverServer()
            }
        }
    }

    /**
     * Runs after all the property initializers above, so the callbacks, the clipboard watcher and
     * the network callback already exist. Order: read prefs, choose the billing URL, hand the
     * callbacks to the repository, start the watchers, publish the loaded state, try LAN prefill,
     * connect, then do a silent entitlement check.
     */
    init {
        val (savedServerUrl, savedPairCode, savedDeviceName) = loadConnectionDefaults()
        val savedLanguage = loadAppLanguage()
        val savedBillingApiUrl = loadBillingApiUrl()
        // `clearBillingApiUrl` removes the key when the user blanks the field, so a saved
        // non-blank value means the user typed it.
        billingUrlManuallyConfigured = savedBillingApiUrl.isNotBlank()
        val resolvedBillingApiUrl = savedBillingApiUrl.ifBlank {
            deriveBillingUrlFromServer(savedServerUrl)
        }
        ConnectionRepository.initialize(
            appContext = appContext,
            stableDeviceId = stableDeviceId,
            devicePublicFingerprint = devicePublicFingerprint,
            callbacks = connectionCallbacks,
            languageProvider = { _uiState.value.language }
        )
        // Registers the callbacks explicitly as well as passing them to `initialize`. `onCleared`
        // later replaces them through this same method.
        ConnectionRepository.updateCallbacks(connectionCallbacks)
        clipboardWatcher.start()
        // When `getSystemService` returns null, nothing is registered. The matching unregister is
        // in `onCleared`.
        appContext.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(networkCallback)
        // History is loaded from `HistoryStore` in the same update as the saved settings, so the
        // first rendered state already contains both.
        _uiState.update {
            it.copy(
                serverUrl = savedServerUrl,
                pairCode = savedPairCode,
                deviceName = savedDeviceName,
                language = savedLanguage,
                sendHistory = historyStore.loadHistory(),
                billingApiUrl = resolvedBillingApiUrl,
                stableDeviceId = stableDeviceId
            )
        }
        // Runs concurrently with `connectOrDisconnect` below, which does its own discovery. The
        // prefill only takes effect if the URL is still blank and the state is DISCONNECTED when
        // discovery returns.
        if (savedServerUrl.isBlank()) {
            prefillServerUrlFromLan(savedPairCode)
        }
        // Tries to connect on launch when the state is DISCONNECTED or RECONNECTING, using the
        // saved pair code, which defaults to "123456".
        connectOrDisconnect()
        // Silent, so a blank billing URL or a failed query shows no message at startup.
        refreshEntitlement(silent = true)
    }

    /**
     * Tears down what this instance started: the upload job, the clipboard watcher and the network
     * callback. The repository's callbacks are replaced with empty ones. The connection itself is
     * not closed here.
     */
    override fun onCleared() {
        imageUploadJob?.cancel()
        clipboardWatcher.stop()
        appContext.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(networkCallback)
        ConnectionRepository.updateCallbacks(ConnectionCallbacks())
        super.onCleared()
    }

    /**
     * Called for each edit. It trims the input, re-derives the billing URL unless that URL was set
     * manually, hands the URL to the repository and persists it right away.
     */
    fun onServerUrlChanged(value: String) {
        val normalized = value.trim()
        val nextBillingApiUrl = if (billingUrlManuallyConfigured) {
            _uiState.value.billingApiUrl
        } else {
            deriveBillingUrlFromServer(normalized)
        }
        _uiState.update { it.copy(serverUrl = normalized, errorMessage = "", billingApiUrl = nextBillingApiUrl) }
        ConnectionRepository.updateServerUrl(normalized)
        persistServerUrl(normalized)
    }

    /**
     * The state keeps the raw text, while `persistPairCode` stores the trimmed form. A LAN lookup
     * starts only when no server URL is set and the trimmed code is exactly 6 characters, for
     * example "  123456 ".
     */
    fun onPairCodeChanged(value: String) {
        _uiState.update { it.copy(pairCode = value, errorMessage = "") }
        persistPairCode(value)
        val trimmedCode = value.trim()
        if (_uiState.value.serverUrl.isBlank() && trimmedCode.length == 6) {
            prefillServerUrlFromLan(trimmedCode)
        }
    }

    fun onDeviceNameChanged(value: String) {
        _uiState.update { it.copy(deviceName = value, errorMessage = "") }
        persistDeviceName(value)
    }

    /**
     * A blank value deletes the saved key and goes back to deriving the URL from the current
     * server URL. A non-blank value is stored and used exactly as typed.
     */
    fun onBillingApiUrlChanged(value: String) {
        val normalized = value.trim()
        billingUrlManuallyConfigured = normalized.isNotBlank()
        if (billingUrlManuallyConfigured) {
            persistBillingApiUrl(normalized)
        } else {
            clearBillingApiUrl()
        }
        val nextUrl = if (billingUrlManuallyConfigured) normalized else deriveBillingUrlFromServer(_uiState.value.serverUrl)
        _uiState.update {
            it.copy(
                billingApiUrl = nextUrl,
                errorMessage = "",
                infoMessage = "",
                snackbarMessage = ""
            )
        }
    }

    /**
     * Clears all message fields along with changing the language, then stores the language code.
     */
    fun onLanguageChanged(value: AppLanguage) {
        _uiState.update {
            it.copy(
                language = value,
                imageErrorMessage = "",
                errorMessage = "",
                infoMessage = "",
                snackbarMessage = ""
            )
        }
        persistLanguage(value)
    }

    /**
     * Success clears `awaitingPaymentReturn`. Failure leaves it unchanged, unlike
     * `refreshEntitlementAfterReturn`.
     */
    fun refreshEntitlement(silent: Boolean = false) {
        performEntitlementRefresh(
            silent = silent,
            onSuccess = { awaitingPaymentReturn = false },
            onFailure = {}
        )
    }

    /**
     * With a blank billing URL, it shows a message unless silent and calls `onFailure`
     * synchronously. Otherwise it sets the loading flag, queries `BillingApi` with
     * `stableDeviceId` as the user, and copies the entitlement fields into the state. In silent
     * mode, the existing snackbar and error text are kept in both outcomes.
     */
    private fun performEntitlementRefresh(silent: Boolean, onSuccess: () -> Unit, onFailure: () -> Unit) {
        val current = _uiState.value
        val baseUrl = current.billingApiUrl.trim()
        if (baseUrl.isBlank()) {
            if (!silent) {
                val message = "请先在设置中填写订阅服务地址。"
                _uiState.update { it.copy(errorMessage = message, snackbarMessage = message) }
            }
            onFailure()
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isBillingLoading = true) }
            // `BillingApi` returns a Kotlin `Result`, so exactly one of the two branches below
            // runs.
            BillingApi.getEntitlement(baseUrl = baseUrl, userId = stableDeviceId)
                .onSuccess { entitlement ->
                    onSuccess()
                    _uiState.update {
                        it.copy(
                            isPro = entitlement.isPro,
                            trialUsed = entitlement.trialUsed,
                            plan = entitlement.plan,
                            expireAt = entitlement.expireAt,
                            gracePeriod = entitlement.gracePeriod,
                            snackbarMessage = if (silent) it.snackbarMessage else "订阅权益已更新",
                            errorMessage = "",
                            isBillingLoading = false
                        )
                    }
                }
                .onFailure { throwable ->
                    onFailure()
                    // The loading flag is reset on failure too, even in silent mode, so the
                    // billing UI does not stay in its loading state.
                    _uiState.update {
                        it.copy(
                            snackbarMessage = if (silent) it.snackbarMessage else "权益查询失败：${throwable.message.orEmpty()}",
                            errorMessage = if (silent) it.errorMessage else "权益查询失败：${throwable.message.orEmpty()}",
                            isBillingLoading = false
                        )
                    }
                }
        }
    }

    /**
     * Each of the four checkout entry points fixes one channel and one plan, and all of them go
     * through `startCheckout`.
     */
    fun startAlipayMonthlyCheckout() = startCheckout(BillingApi.Channel.ALIPAY, BillingApi.Plan.PRO_MONTHLY)

    fun startAlipayYearlyCheckout() = startCheckout(BillingApi.Channel.ALIPAY, BillingApi.Plan.PRO_YEARLY)

    fun startStripeMonthlyCheckout() = startCheckout(BillingApi.Channel.STRIPE, BillingApi.Plan.PRO_MONTHLY)

    fun startStripeYearlyCheckout() = startCheckout(BillingApi.Channel.STRIPE, BillingApi.Plan.PRO_YEARLY)

    /**
     * Clears the URL that `startCheckout` published, so the same checkout URL is handled once per
     * publish.
     */
    fun consumePendingCheckoutUrl() {
        _uiState.update { it.copy(pendingCheckoutUrl = "") }
    }

    /**
     * Does nothing unless a checkout was opened or a refresh after returning from payment failed.
     * The refresh is silent. If it fails, the flag stays set and the next resume tries again.
     */
    fun onHostResumed() {
        if (!awaitingPaymentReturn) return
        // 用户从支付页返回后，回到 App 自动触发一次 entitlement 查询。
        refreshEntitlementAfterReturn(showToastOnFailure = false)
    }

    /**
     * Only host "billing" is handled, compared case-insensitively, and the last path segment picks
     * the action. For example, `CHECKOUT_SUCCESS_URL` has host "billing" and last segment
     * "success", so it triggers a refresh. Any other segment is ignored.
     */
    fun onBillingDeepLink(uri: Uri?) {
        if (uri == null) return
        val host = uri.host.orEmpty().lowercase()
        if (host != "billing") return
        when (uri.lastPathSegment.orEmpty().lowercase()) {
            "success", "return" -> {
                _uiState.update {
                    it.copy(
                        infoMessage = "支付已返回，正在同步权益...",
                        snackbarMessage = "支付已返回，正在同步权益..."
                    )
                }
                // `showToastOnFailure = true` makes the refresh non-silent, so a failure shows its
                // message.
                refreshEntitlementAfterReturn(showToastOnFailure = true)
            }

            "cancel" -> {
                awaitingPaymentReturn = false
                _uiState.update {
                    it.copy(
                        infoMessage = "已取消支付",
                        snackbarMessage = "已取消支付"
                    )
                }
            }
        }
    }

    /**
     * On failure it sets `awaitingPaymentReturn` back to true, so that `onHostResumed` retries on
     * the next resume.
     */
    private fun refreshEntitlementAfterReturn(showToastOnFailure: Boolean) {
        performEntitlementRefresh(
            silent = !showToastOnFailure,
            onSuccess = { awaitingPaymentReturn = false },
            onFailure = { awaitingPaymentReturn = true }
        )
    }

    private fun prefillServerUrlFromLan(pairCode: String) {
        val code = pairCode.trim()
        if (code.isBlank()) return
        viewModelScope.launch {
            val discovered = LanDiscovery.discoverDesktop(code) ?: return@launch
            val derivedUrl = "wss://${discovered.host}:${discovered.wsPort}"
            val nextBillingApiUrl = if (billingUrlManuallyConfigured) {
                _uiState.value.billingApiUrl
            } else {
                deriveBillingUrlFromServer(derivedUrl)
            }
            _uiState.update {
                if (it.serverUrl.isBlank() && it.connectionState == ConnectionState.DISCONNECTED) {
                    it.copy(
                        serverUrl = derivedUrl,
                        billingApiUrl = nextBillingApiUrl,
                        infoMessage = "已发现 ${discovered.desktopName.ifBlank { discovered.host }}"
                    )
                } else {
                    it
                }
            }
            // Compares the state with the derived URL so that it is stored only when the guarded
            // update above actually applied it.
            if (_uiState.value.serverUrl == derivedUrl) persistServerUrl(derivedUrl)
            if (!billingUrlManuallyConfigured && nextBillingApiUrl.isNotBlank()) {
                refreshEntitlement(silent = true)
            }
        }
    }

    /**
     * The text is one block, tracked by `TEXT_BLOCK_ID`. Non-blank text adds the marker at the end
     * if it is missing, and blank text removes it. For example, order `[img1]` plus typing "hi"
     * gives `[img1, __TEXT__]`, so the text is pasted after img1; clearing the text gives `[img1]`
     * again.
     */
    fun onInputChanged(value: String) {
        _uiState.update {
            // 维护统一顺序：文字块固定锁定标记，图片块按编辑顺序排列，两者合并后即最终粘贴顺序。
            val previousOrder = normalizeOrder(it.compositionOrder, it.pendingImages.map { image -> image.id })
            val nextOrder = if (value.isNotBlank()) {
                if (TEXT_BLOCK_ID in previousOrder) previousOrder else previousOrder + TEXT_BLOCK_ID
            } else {
                previousOrder.filterNot { blockId -> blockId == TEXT_BLOCK_ID }
            }
            it.copy(
                inputText = value,
                errorMessage = "",
                infoMessage = "",
                snackbarMessage = "",
                compositionOrder = nextOrder
            )
        }
    }

    /**
     * From HOME it goes to SETTINGS, and from any other page it goes back to HOME.
     */
    fun toggleAdvancedSettings() {
        _uiState.update { it.copy(currentPage = if (it.currentPage == AppPage.HOME) AppPage.SETTINGS else AppPage.HOME) }
    }

    fun toggleDesktopDetails() {
        _uiState.update { it.copy(showDesktopDetails = !it.showDesktopDetails) }
    }

    /**
     * Clears all four message fields, not only the snackbar.
     */
    fun consumeSnackbar() {
        _uiState.update {
            it.copy(
                imageErrorMessage = "",
                errorMessage = "",
                infoMessage = "",
                snackbarMessage = ""
            )
        }
    }

    /**
     * An info message also clears any current error.
     */
    fun showInfoMessage(message: String) {
        _uiState.update { it.copy(errorMessage = "", infoMessage = message, snackbarMessage = message) }
    }

    /**
     * Sets both the error field and the snackbar; the info message is left as is.
     */
    fun showErrorMessage(message: String) {
        _uiState.update { it.copy(errorMessage = message, snackbarMessage = message) }
    }

    fun consumeUpgradeSheet() {
        _uiState.update { it.copy(showUpgradeSheet = false) }
    }

    /**
     * Closes the sheet and opens the settings page, where the checkout actions are available to
     * the user.
     */
    fun openUpgradeFromSheet() {
        _uiState.update {
            it.copy(
                showUpgradeSheet = false,
                currentPage = AppPage.SETTINGS
            )
        }
    }

    /**
     * With a blank billing URL, it reports an error and stops. Otherwise it creates a checkout
     * session with the deep-link return URLs. On success, `awaitingPaymentReturn` is set and the
     * checkout URL is published in `pendingCheckoutUrl`.
     */
    private fun startCheckout(channel: BillingApi.Channel, plan: BillingApi.Plan) {
        val current = _uiState.value
        val baseUrl = current.billingApiUrl.trim()
        if (baseUrl.isBlank()) {
            val message = "请先在设置中填写订阅服务地址。"
            _uiState.update { it.copy(errorMessage = message, snackbarMessage = message) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isBillingLoading = true) }
            // The success and cancel URLs are the same deep links that `onBillingDeepLink`
            // recognises when payment hands control back to the app.
            BillingApi.createCheckoutSession(
                baseUrl,
                stableDeviceId,
                channel,
                plan,
                CHECKOUT_SUCCESS_URL,
                CHECKOUT_CANCEL_URL
            )
                .onSuccess { checkout ->
                    awaitingPaymentReturn = true
                    _uiState.update {
                        it.copy(
                            errorMessage = "",
                            snackbarMessage = "已打开支付页面，请完成支付后点击刷新权益。",
                            isBillingLoading = false,
                            pendingCheckoutUrl = checkout.checkoutUrl
                        )
                    }
                }
                .onFailure { throwable ->
                    awaitingPaymentReturn = false
                    _uiState.update {
                        it.copy(
                            errorMessage = "创建支付订单失败：${throwable.message.orEmpty()}",
                            snackbarMessage = "创建支付订单失败：${throwable.message.orEmpty()}",
                            isBillingLoading = false
                        )
                    }
                }
        }
    }

    /**
     * Acts as a toggle. From DISCONNECTED or RECONNECTING it discovers the desktop by pair code,
     * falls back to the manual URL, starts the foreground service and connects. From PAIRED or
     * ACTIVE it disconnects at once. Any other state is ignored.
     */
    fun connectOrDisconnect() {
        val state = _uiState.value.connectionState
        when (state) {
            ConnectionState.DISCONNECTED, ConnectionState.RECONNECTING -> {
                viewModelScope.launch {
                    // This snapshot is taken before discovery. The fallback URL and the device
                    // name come from it, not from edits made while discovery runs.
                    val current = _uiState.value
                    val pairCode = current.pairCode.trim()
                    if (pairCode.isBlank()) {
                        _uiState.update { it.copy(errorMessage = "请输入配对码。") }
                        return@launch
                    }

                    // 配对码连接模式：优先用配对码发现电脑地址，成功后自动写入连接地址。
                    _uiState.update {
                        it.copy(
                            isSubmitting = false,
                            errorMessage = "",
                            infoMessage = "正在局域网中发现电脑...",
                            snackbarMessage = ""
                        )
                    }
                    // A found desktop wins over any URL the user typed. That URL is then
                    // overwritten in the state and in the stored prefs.
                    val discovered = LanDiscovery.discoverDesktop(pairCode)
                    val url = if (discovered != null) {
                        val discoveredUrl = "wss://${discovered.host}:${discovered.wsPort}"
                        val nextBillingApiUrl = if (billingUrlManuallyConfigured) {
                            _uiState.value.billingApiUrl
                        } else {
                            deriveBillingUrlFromServer(discoveredUrl)
                        }
                        _uiState.update {
                            it.copy(
                                serverUrl = discoveredUrl,
                                billingApiUrl = nextBillingApiUrl,
                                errorMessage = "",
                                infoMessage = "已发现 ${discovered.desktopName.ifBlank { discovered.host }}",
                                snackbarMessage = "已发现 ${discovered.desktopName.ifBlank { discovered.host }}"
                            )
                        }
                        persistServerUrl(discoveredUrl)
                        if (!billingUrlManuallyConfigured && nextBillingApiUrl.isNotBlank()) {
                            refreshEntitlement(silent = true)
                        }
                        discoveredUrl
                    } else {
                        // Used only when discovery finds nothing. If this is blank too, the
                        // attempt ends with an error and the service is never started.
                        val manualUrl = current.serverUrl.trim()
                        if (manualUrl.isBlank()) {
                            _uiState.update {
                                it.copy(
                                    errorMessage = "未发现可用电脑，请确认在同一局域网并检查配对码。可在高级设置中手动填写地址。",
                                    infoMessage = "",
                                    snackbarMessage = "未发现可用电脑，请确认在同一局域网并检查配对码。可在高级设置中手动填写地址。"
                                )
                            }
                            return@launch
                        }
                        _uiState.update {
                            it.copy(
                                errorMessage = "",
                                infoMessage = "自动发现失败，改用手动地址连接。",
                                snackbarMessage = "自动发现失败，改用手动地址连接。"
                            )
                        }
                        manualUrl
                    }

                    // The foreground service is started and marked running before `connect` is
                    // called.
                    ConnectionService.start(appContext)
                    ConnectionRepository.setForegroundServiceRunning(true)
                    _uiState.update {
                        it.copy(
                            isForegroundServiceRunning = true
                        )
                    }
                    // 通过仓库发起连接。
                    ConnectionRepository.connect(
                        serverUrl = url,
                        pairCode = pairCode,
                        deviceName = current.deviceName.trim()
                    )
                }
            }

            // Disconnects without waiting for a callback and sets DISCONNECTED locally right away.
            // Unlike `exitConnection`, it leaves the slot fields and the queue as they are.
            ConnectionState.PAIRED, ConnectionState.ACTIVE -> {
                ConnectionRepository.disconnect()
                ConnectionService.stop(appContext)
                ConnectionRepository.setForegroundServiceRunning(false)
                _uiState.update {
                    it.copy(
                        connectionState = ConnectionState.DISCONNECTED
                    )
                }
            }

            else -> Unit
        }
    }

    fun submitText() {
        submitContent()
    }

    /**
     * Guards run in order: a send or image transfer already in progress (silent return), not
     * connected, standby slot, then images without Pro. A draft that yields no tasks returns
     * without writing history. Otherwise the snapshot is saved before anything is sent, the queue
     * is replaced, and the first task is dispatched.
     */
    fun submitContent(autoEnter: Boolean = false) {
        val state = _uiState.value
        if (state.isSubmitting || state.imageTransferState == "preparing" || state.imageTransferState == "sending") return

        if (!isConnected(state)) {
            _uiState.update { it.copy(errorMessage = "尚未连接电脑。") }
            return
        }
        if (!state.canSend) {
            val message = "当前设备处于待命状态，暂不可发送。"
            _uiState.update { it.copy(errorMessage = message, snackbarMessage = message) }
            return
        }
        // `hasProEntitlement` also passes when the trial is unused, so a first-time user can send
        // images.
        if (state.pendingImages.isNotEmpty() && !hasProEntitlement(state)) {
            val message = "图片发送属于 Pro 权益，请先开通订阅或试用。"
            _uiState.update {
                it.copy(
                    errorMessage = message,
                    snackbarMessage = message,
                    showUpgradeSheet = true
                )
            }
            return
        }
        val tasks = buildSendTasks(state, autoEnter)
        // For example, blank text with no images produces no tasks, so nothing is recorded or
        // sent.
        if (tasks.isEmpty()) return

        val longPressNotice = if (autoEnter) {
            AppI18n.text(state.language, "已触发长按，发送完成后将自动回车。", "Long-press triggered. Enter will be sent after delivery.")
        } else {
            ""
        }

        // 发送开始时写入一条历史。
        val effectiveOrder = normalizeOrder(state.compositionOrder, state.pendingImages.map { image -> image.id })
        // The snapshot keeps the normalized order, so restoring it from history reproduces the
        // same paste order.
        val snapshot = SendDraftSnapshot(
            text = state.inputText,
            compositionOrder = effectiveOrder,
            images = state.pendingImages.map { image ->
                DraftSnapshotImage(
                    localId = image.id,
                    uri = image.uri,
                    name = image.name,
                    mime = image.mime,
                    sizeBytes = image.sizeBytes
                )
            }
        )
        val updatedHistory = historyStore.appendSnapshot(snapshot)
        // Replaces the queue outright and resets `currentTask`, so a task left over from an
        // earlier run cannot block `dispatchNextTask`.
        sendQueue.clear()
        sendQueue.addAll(tasks)
        currentTask = null
        _uiState.update {
            it.copy(
                isSubmitting = true,
                sendHistory = updatedHistory,
                compositionOrder = effectiveOrder,
                cancelRequestedImageId = "",
                imageErrorMessage = "",
                errorMessage = "",
                infoMessage = if (autoEnter) longPressNotice else "",
                snackbarMessage = if (autoEnter) longPressNotice else ""
            )
        }
        dispatchNextTask()
    }

    fun submitContentAutoEnter() {
        submitContent(autoEnter = true)
    }

    fun onImageSelected(uri: Uri?) {
        setPendingImage(uri)
    }

    fun setPendingImage(uri: Uri?) {
        if (uri == null) return
        setPendingImages(listOf(uri))
    }

    /**
     * Guards: an empty list, no entitlement, a transfer in progress, then the 10-image limit. Only
     * as many URIs as there are free slots are taken. For example, with 8 pending and 5 picked, 2
     * are added and the message reports 3 dropped. Each new item gets a fresh UUID, which is
     * appended to the order after the existing blocks.
     */
    fun setPendingImages(uris: List<Uri>) {
        if (uris.isEmpty()) return
        val current = _uiState.value
        if (!hasProEntitlement(current)) {
            val message = "图片发送属于 Pro 权益，请先开通订阅或试用。"
            _uiState.update {
                it.copy(
                    errorMessage = message,
                    snackbarMessage = message,
                    showUpgradeSheet = true
                )
            }
            return
        }
        if (current.imageTransferState == "preparing" || current.imageTransferState == "sending") {
            _uiState.update { it.copy(errorMessage = "图片发送中，暂不可添加。") }
            return
        }

        val remainingSlots = MAX_PENDING_IMAGES - current.pendingImages.size
        if (remainingSlots <= 0) {
            _uiState.update { it.copy(errorMessage = "最多可添加 10 张图片。") }
            return
        }

        val acceptedUris = uris.take(remainingSlots)
        val droppedCount = uris.size - acceptedUris.size
        // Queries the content resolver for each URI on the calling thread.
        val newItems = acceptedUris.map { imageUri ->
            val meta = queryPendingImageMeta(imageUri)
            PendingImageItem(
                id = UUID.randomUUID().toString(),
                uri = imageUri.toString(),
                name = meta.name,
                sizeBytes = meta.sizeBytes,
                mime = meta.mime
            )
        }
        if (newItems.isEmpty()) return

        val newImages = current.pendingImages + newItems
        val newOrder = normalizeOrder(
            order = current.compositionOrder + newItems.map { image -> image.id },
            imageIds = newImages.map { image -> image.id }
        )
        val info = if (droppedCount > 0) {
            "已加入 ${newItems.size} 张，超出上限的 $droppedCount 张未加入。"
        } else {
            "图片已加入待发送（${newImages.size}/10）"
        }
        _uiState.update {
            it.copy(
                pendingImages = newImages,
                compositionOrder = newOrder,
                imageTransferState = if (it.imageTransferState == "success") "idle" else it.imageTransferState,
                imageProgressPercent = 0,
                imageInFlightId = "",
                activeImageLocalId = "",
                cancelRequestedImageId = "",
                imageErrorMessage = "",
                errorMessage = "",
                infoMessage = info,
                snackbarMessage = info
            )
        }
    }

    /**
     * The image that is currently preparing or sending cannot be removed, and an unknown id does
     * nothing. `startPendingImageUpload` also calls this to drop an item whose URI cannot be
     * parsed.
     */
    fun removePendingImage(imageId: String) {
        val current = _uiState.value
        if ((current.imageTransferState == "preparing" || current.imageTransferState == "sending") &&
            current.activeImageLocalId == imageId
        ) {
            return
        }
        if (current.pendingImages.none { it.id == imageId }) return
        val newImages = current.pendingImages.filterNot { it.id == imageId }
        val newOrder = normalizeOrder(
            order = current.compositionOrder.filterNot { it == imageId },
            imageIds = newImages.map { image -> image.id }
        )
        _uiState.update {
            it.copy(
                pendingImages = newImages,
                compositionOrder = newOrder,
                imageTransferState = if (it.imageTransferState == "failed" || it.imageTransferState == "success") "idle" else it.imageTransferState,
                imageProgressPercent = if (newImages.isEmpty()) 0 else it.imageProgressPercent,
                imageInFlightId = if (it.activeImageLocalId == imageId) "" else it.imageInFlightId,
                activeImageLocalId = if (it.activeImageLocalId == imageId) "" else it.activeImageLocalId,
                cancelRequestedImageId = "",
                imageErrorMessage = "",
                errorMessage = "",
                infoMessage = "已移除待发图片",
                snackbarMessage = "已移除待发图片"
            )
        }
    }

    /**
     * Only acts once an image id has been assigned, which happens after preparation. While the
     * image is "preparing", `imageInFlightId` is blank and this returns at once. Storing the id in
     * `cancelRequestedImageId` lets the upload loop stop before its next chunk and makes
     * `handleImageResult` treat a late result for this id as a cancel. `isSubmitting` is not
     * changed here; `handleImageResult` clears it when a result for this id comes back.
     */
    fun cancelImageTransfer() {
        val imageId = _uiState.value.imageInFlightId
        if (imageId.isBlank()) return
        connectionRepository.sendImageCancel(imageId)
        imageUploadJob?.cancel()
        imageUploadJob = null
        currentTask = null
        sendQueue.clear()
        _uiState.update {
            it.copy(
                imageTransferState = "idle",
                imageProgressPercent = 0,
                cancelRequestedImageId = imageId,
                imageInFlightId = "",
                activeImageLocalId = "",
                imageErrorMessage = "",
                errorMessage = "",
                infoMessage = "已取消图片发送",
                snackbarMessage = "已取消图片发送"
            )
        }
    }

    /**
     * Ignored while a send is in progress. The draft is rebuilt from the history blocks and
     * replaces the current text, images and order. Text blocks are joined with newlines under one
     * marker placed where the first non-blank text appeared. For example, `[text "a", image, text
     * "b"]` gives text "a\nb" and order `[__TEXT__, id1]`.
     */
    fun onHistoryItemClick(historyId: String) {
        val state = _uiState.value
        if (state.isSubmitting || state.imageTransferState == "preparing" || state.imageTransferState == "sending") {
            return
        }
        val historyItem = state.sendHistory.firstOrNull { it.id == historyId } ?: return

        val restoredImages = mutableListOf<PendingImageItem>()
        val restoredOrder = mutableListOf<String>()
        val textParts = mutableListOf<String>()

        historyItem.blocks.forEach { block ->
            when (block) {
                is HistoryBlockUi.TextBlockUi -> {
                    if (block.text.isNotBlank()) {
                        textParts.add(block.text)
                        if (TEXT_BLOCK_ID !in restoredOrder) {
                            restoredOrder.add(TEXT_BLOCK_ID)
                        }
                    }
                }

                is HistoryBlockUi.ImageBlockUi -> {
                    // Each restored image gets a new id, so it cannot clash with ids still stored
                    // in history or in the old draft.
                    val imageId = UUID.randomUUID().toString()
                    restoredImages.add(
                        PendingImageItem(
                            id = imageId,
                            uri = block.uri,
                            name = block.name,
                            sizeBytes = block.sizeBytes,
                            mime = block.mime
                        )
                    )
                    restoredOrder.add(imageId)
                }
            }
        }

        // If every text block was blank, the marker is removed, so `buildSendTasks` will not look
        // for text.
        val restoredText = textParts.joinToString(separator = "\n").trim()
        if (restoredText.isBlank()) {
            restoredOrder.removeAll { it == TEXT_BLOCK_ID }
        }

        _uiState.update {
            it.copy(
                inputText = restoredText,
                pendingImages = restoredImages,
                compositionOrder = restoredOrder,
                imageTransferState = if (it.imageTransferState == "success" || it.imageTransferState == "failed") "idle" else it.imageTransferState,
                imageProgressPercent = if (it.imageTransferState == "success" || it.imageTransferState == "failed") 0 else it.imageProgressPercent,
                imageInFlightId = "",
                activeImageLocalId = "",
                cancelRequestedImageId = "",
                imageErrorMessage = "",
                infoMessage = "已回填历史内容",
                errorMessage = "",
                snackbarMessage = "已回填历史内容"
            )
        }
    }

    /**
     * A full local reset: cancels the pipeline, closes the connection, stops the service and
     * clears the slot and image fields, then returns to HOME. It does not wait for a connection
     * callback.
     */
    fun exitConnection() {
        imageUploadJob?.cancel()
        imageUploadJob = null
        currentTask = null
        sendQueue.clear()
        ConnectionRepository.disconnect()
        ConnectionService.stop(appContext)
        ConnectionRepository.setForegroundServiceRunning(false)
        _uiState.update {
            it.copy(
                connectionState = ConnectionState.DISCONNECTED,
                currentPage = AppPage.HOME,
                canSend = false,
                deviceSlotState = "standby",
                activeDeviceId = "",
                activeDeviceName = "",
                standbyCount = 0,
                isSubmitting = false,
                imageTransferState = "idle",
                imageProgressPercent = 0,
                imageInFlightId = "",
                activeImageLocalId = "",
                cancelRequestedImageId = "",
                imageErrorMessage = "",
                errorMessage = "",
                infoMessage = "已断开连接",
                snackbarMessage = "已断开连接"
            )
        }
    }

    /**
     * Handles acks for text and Enter only; acks for image tasks come through `handleImageResult`.
     * A failure ends the whole queue, and a null reason is shown as UNKNOWN_ERROR. A successful
     * text ack clears the input and its marker. Both kinds keep `isSubmitting` true and dispatch
     * the next task while the queue is not empty.
     */
    private fun handleSubmitResult(ok: Boolean, reason: String?) {
        // 只处理文本/回车任务；图片任务由图片结果回调推进。
        val task = currentTask ?: return
        if (task !is SendTask.Text && task !is SendTask.Enter) return
        currentTask = null
        if (!ok) {
            val errorMessage = when {
                reason == "BUSY_ACTIVE_DEVICE" -> "当前设备处于待命状态，请等待主控设备断开或在电脑端切换。"
                task is SendTask.Enter -> "自动回车失败：${reason ?: "UNKNOWN_ERROR"}"
                else -> "发送失败：${reason ?: "UNKNOWN_ERROR"}"
            }
            stopSendPipeline(errorMessage = errorMessage)
            return
        }

        if (task is SendTask.Text) {
            // `hasMore` is read before dispatching. When it is false, `isSubmitting` is set false
            // here directly and `dispatchNextTask` is not called.
            val hasMore = sendQueue.isNotEmpty()
            _uiState.update {
                val updatedOrder = it.compositionOrder.filterNot { blockId -> blockId == TEXT_BLOCK_ID }
                it.copy(
                    inputText = "",
                    compositionOrder = updatedOrder,
                    isSubmitting = hasMore,
                    errorMessage = "",
                    infoMessage = if (hasMore) "已发送文字，继续发送剩余内容..." else "已发送",
                    snackbarMessage = if (hasMore) "已发送文字，继续发送剩余内容..." else "已发送"
                )
            }
            if (hasMore) {
                dispatchNextTask()
            }
            return
        }

        if (task is SendTask.Enter) {
            val hasMore = sendQueue.isNotEmpty()
            _uiState.update {
                it.copy(
                    isSubmitting = hasMore,
                    errorMessage = "",
                    infoMessage = if (hasMore) "已自动回车，继续发送剩余内容..." else "已自动回车执行",
                    snackbarMessage = if (hasMore) "已自动回车，继续发送剩余内容..." else "已自动回车执行"
                )
            }
            if (hasMore) {
                dispatchNextTask()
            }
        }
    }

    /**
     * Only progress for the image currently in flight is applied. The percent is clamped, so 130
     * becomes 100 and -5 becomes 0.
     */
    private fun handleImageProgress(progress: ImageSendProgress) {
        val inFlight = _uiState.value.imageInFlightId
        if (inFlight.isBlank() || inFlight != progress.imageId) return
        _uiState.update {
            it.copy(
                imageTransferState = "sending",
                imageProgressPercent = progress.percent.coerceIn(0, 100),
                imageInFlightId = progress.imageId,
                imageErrorMessage = ""
            )
        }
    }

    /**
     * A result for a cancelled id only resets the UI. Results for other ids are ignored. For the
     * current image, the upload job is cancelled and `currentTask` is cleared first. Success
     * removes the local item and moves on to the next task. TRANSFER_CANCELLED stops the pipeline
     * quietly, and any other reason stops it with a message and marks the image as failed.
     */
    private fun handleImageResult(result: ImageSendResult) {
        val cancelRequestedId = _uiState.value.cancelRequestedImageId
        if (cancelRequestedId.isNotBlank() && cancelRequestedId == result.imageId) {
            _uiState.update {
                it.copy(
                    isSubmitting = false,
                    imageTransferState = "idle",
                    imageProgressPercent = 0,
                    imageInFlightId = "",
                    activeImageLocalId = "",
                    cancelRequestedImageId = "",
                    imageErrorMessage = "",
                    errorMessage = "",
                    infoMessage = "已取消图片发送"
                )
            }
            return
        }
        val inFlight = _uiState.value.imageInFlightId
        if (inFlight.isBlank() || inFlight != result.imageId) return

        imageUploadJob?.cancel()
        imageUploadJob = null
        // Read before the update below, because that same update clears `activeImageLocalId`.
        val completedImageLocalId = _uiState.value.activeImageLocalId
        currentTask = null
        if (result.ok) {
            val info = when (result.delivery) {
                "clipboard_image" -> "图片已粘贴到电脑。"
                "file_attachment_fallback" -> "图片已通过文件附件方式发送。"
                else -> "图片已发送。"
            }
            _uiState.update {
                val remainingImages = it.pendingImages.filterNot { image -> image.id == completedImageLocalId }
                val updatedOrder = normalizeOrder(
                    order = it.compositionOrder,
                    imageIds = remainingImages.map { image -> image.id }
                )
                // `isSubmitting` and the messages are worked out from `sendQueue` inside the
                // lambda. The queue is only changed on the caller's side, so every run of the
                // lambda sees the same value.
                it.copy(
                    isSubmitting = sendQueue.isNotEmpty(),
                    pendingImages = remainingImages,
                    compositionOrder = updatedOrder,
                    imageTransferState = "success",
                    imageProgressPercent = 100,
                    imageInFlightId = "",
                    activeImageLocalId = "",
                    cancelRequestedImageId = "",
                    imageErrorMessage = "",
                    errorMessage = "",
                    infoMessage = if (sendQueue.isNotEmpty()) "已发送图片，继续发送剩余内容..." else info,
                    snackbarMessage = if (sendQueue.isNotEmpty()) "已发送图片，继续发送剩余内容..." else info
                )
            }
            if (sendQueue.isNotEmpty()) {
                dispatchNextTask()
            }
            return
        }

        if (result.reason == "TRANSFER_CANCELLED") {
            stopSendPipeline(errorMessage = null, cancelled = true)
            return
        }
        // Known reasons map to specific messages. Any other reason is shown as is, and a null
        // reason as UNKNOWN_ERROR.
        val errorMessage = when (result.reason) {
            "IMAGE_DECODE_FAILED" -> "图片解析失败，请重试。"
            "IMAGE_TOO_LARGE" -> "图片超过 10MB，请换一张或裁剪后重试。"
            "IMAGE_CLIPBOARD_FAILED" -> "写入图片剪贴板失败。"
            "PASTE_BLOCKED" -> "目标窗口不支持图片粘贴或粘贴被拦截。"
            "FILE_FALLBACK_FAILED" -> "图片降级为文件附件发送失败。"
            "BUSY_ACTIVE_DEVICE" -> "当前设备处于待命状态，暂不可发送图片。"
            else -> "图片发送失败：${result.reason ?: "UNKNOWN_ERROR"}"
        }
        stopSendPipeline(errorMessage = errorMessage)
        _uiState.update {
            it.copy(
                imageTransferState = "failed",
                imageProgressPercent = 0,
                imageInFlightId = "",
                activeImageLocalId = "",
                cancelRequestedImageId = "",
                imageErrorMessage = errorMessage,
                snackbarMessage = errorMessage
            )
        }
    }

    /**
     * Starts at most one task at a time. The ack handlers call this again after clearing
     * `currentTask`. An empty queue ends submitting and shows "已发送" unless some info message is
     * already set.
     */
    private fun dispatchNextTask() {
        if (currentTask != null) return
        val next = sendQueue.removeFirstOrNull()
        if (next == null) {
            _uiState.update {
                it.copy(
                    isSubmitting = false,
                    infoMessage = if (it.infoMessage.isBlank()) "已发送" else it.infoMessage,
                    snackbarMessage = if (it.infoMessage.isBlank()) "已发送" else it.infoMessage
                )
            }
            return
        }
        currentTask = next

        when (next) {
            is SendTask.Text -> {
                connectionRepository.sendSubmitText(next.value)
            }

            is SendTask.Image -> {
                startPendingImageUpload(next.imageId)
            }

            is SendTask.Enter -> {
                // Enter goes out as an empty submit with the "enter" argument, and its ack comes
                // back through `onSubmitAck` like text does.
                connectionRepository.sendSubmitText("", "enter")
            }
        }
    }

    /**
     * Connection and `canSend` are checked again because they can change between tasks. An item
     * removed in the meantime is skipped. The upload itself runs in a coroutine: prepare on IO,
     * send start, send the chunks, then commit. The result arrives later through `onImageAck`.
     */
    private fun startPendingImageUpload(imageLocalId: String) {
        val current = _uiState.value
        if (!isConnected(current)) {
            stopSendPipeline(errorMessage = "尚未连接电脑。")
            return
        }
        if (!current.canSend) {
            stopSendPipeline(errorMessage = "当前设备处于待命状态，暂不可发送图片。")
            return
        }
        val item = current.pendingImages.firstOrNull { it.id == imageLocalId }
        if (item == null) {
            // `currentTask` must be cleared before `dispatchNextTask`, because that method returns
            // early while a task is set.
            currentTask = null
            dispatchNextTask()
            return
        }
        val uri = runCatching { Uri.parse(item.uri) }.getOrNull()
        if (uri == null) {
            removePendingImage(imageLocalId)
            currentTask = null
            dispatchNextTask()
            return
        }

        imageUploadJob?.cancel()
        imageUploadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    imageTransferState = "preparing",
                    imageProgressPercent = 0,
                    activeImageLocalId = imageLocalId,
                    imageInFlightId = "",
                    cancelRequestedImageId = "",
                    imageErrorMessage = "",
                    errorMessage = "",
                    infoMessage = "正在处理图片..."
                )
            }
            // `prepareImage` reads and decodes the whole file, so it runs on the IO dispatcher.
            val prepared = withContext(Dispatchers.IO) { prepareImage(uri) }
            if (prepared == null) {
                val error = "图片处理失败或超过 10MB。"
                stopSendPipeline(errorMessage = error)
                _uiState.update {
                    it.copy(
                        imageTransferState = "failed",
                        imageProgressPercent = 0,
                        imageInFlightId = "",
                        activeImageLocalId = "",
                        cancelRequestedImageId = "",
                        imageErrorMessage = error,
                        errorMessage = error,
                        infoMessage = ""
                    )
                }
                return@launch
            }

            val meta = OutboundImageMeta(
                imageId = prepared.imageId,
                mime = prepared.mime,
                width = prepared.width,
                height = prepared.height,
                originalBytes = prepared.originalBytes,
                compressedBytes = prepared.compressed.size,
                sha256 = prepared.sha256
            )
            // Ceiling division. For example, 150000 bytes gives (150000 + 65535) / 65536 = 3
            // chunks, of 65536, 65536 and 18928 bytes.
            val totalChunks = (prepared.compressed.size + IMAGE_CHUNK_BYTES - 1) / IMAGE_CHUNK_BYTES
            _uiState.update {
                it.copy(
                    imageTransferState = "sending",
                    imageProgressPercent = 1,
                    imageInFlightId = prepared.imageId,
                    activeImageLocalId = imageLocalId,
                    cancelRequestedImageId = "",
                    imageErrorMessage = "",
                    infoMessage = "正在发送图片..."
                )
            }

            // The messages go out in a fixed order: start, chunks with their index and total, then
            // commit.
            connectionRepository.sendImageStart(meta)
            for (index in 0 until totalChunks) {
                // Both a cancelled job and a user cancel recorded for this id end the loop before
                // the next chunk.
                if (!isActive) return@launch
                if (_uiState.value.cancelRequestedImageId == prepared.imageId) {
                    return@launch
                }
                val start = index * IMAGE_CHUNK_BYTES
                val end = min(prepared.compressed.size, start + IMAGE_CHUNK_BYTES)
                // The end index is exclusive, so the last chunk is only the bytes that remain.
                val chunkBytes = prepared.compressed.copyOfRange(start, end)
                connectionRepository.sendImageChunk(
                    imageId = prepared.imageId,
                    index = index,
                    total = totalChunks,
                    dataBase64 = Base64.encodeToString(chunkBytes, Base64.NO_WRAP)
                )
                // Suspends 2 ms between chunks. This is also a point where cancellation of the job
                // takes effect.
                delay(2)
            }
            // Checked again after the last chunk, so a cancel made during the final chunk skips
            // the commit.
            if (_uiState.value.cancelRequestedImageId == prepared.imageId) {
                return@launch
            }
            connectionRepository.sendImageCommit(prepared.imageId)
        }
    }

    /**
     * Clears the queue, the current task and the upload job, and sets `isSubmitting` to false.
     * When `cancelled` is true, it also clears the image ids and shows the cancel text. A non-null
     * message goes into both the error and the snackbar. With null and not cancelled, the existing
     * error is kept and the snackbar repeats the current info.
     */
    private fun stopSendPipeline(errorMessage: String?, cancelled: Boolean = false) {
        sendQueue.clear()
        currentTask = null
        imageUploadJob?.cancel()
        imageUploadJob = null
        _uiState.update {
            it.copy(
                isSubmitting = false,
                imageInFlightId = if (cancelled) "" else it.imageInFlightId,
                activeImageLocalId = if (cancelled) "" else it.activeImageLocalId,
                errorMessage = errorMessage ?: if (cancelled) "" else it.errorMessage,
                infoMessage = if (cancelled) "已取消图片发送" else it.infoMessage,
                snackbarMessage = when {
                    cancelled -> "已取消图片发送"
                    errorMessage == null -> it.infoMessage
                    else -> errorMessage
                }
            )
        }
    }

    /**
     * Walks the normalized order. The marker yields a Text task only when the text is not blank,
     * and ids that are not pending are skipped. Enter is appended only after at least one task.
     * For example, order `[img1, __TEXT__]`, text "hi" and autoEnter give `[Image(img1),
     * Text("hi"), Enter]`.
     */
    private fun buildSendTasks(state: UiState, appendEnter: Boolean): List<SendTask> {
        val imageIds = state.pendingImages.map { it.id }.toSet()
        val normalizedOrder = normalizeOrder(state.compositionOrder, state.pendingImages.map { it.id })
        val tasks = mutableListOf<SendTask>()
        normalizedOrder.forEach { blockId ->
            if (blockId == TEXT_BLOCK_ID) {
                if (state.inputText.isNotBlank()) {
                    tasks.add(SendTask.Text(state.inputText))
                }
            } else if (blockId in imageIds) {
                tasks.add(SendTask.Image(blockId))
            }
        }
        if (appendEnter && tasks.isNotEmpty()) {
            tasks.add(SendTask.Enter)
        }
        return tasks
    }

    /**
     * Keeps the first occurrence of each order entry that is the marker or a current image id,
     * then appends the remaining image ids in their list order. For example, order `[b, __TEXT__,
     * x, b]` with images `[a, b]` gives `[b, __TEXT__, a]`. The marker is kept even when the text
     * is blank, so callers check the text separately.
     */
    private fun normalizeOrder(order: List<String>, imageIds: List<String>): List<String> {
        val imageIdSet = imageIds.toSet()
        val normalized = mutableListOf<String>()
        order.forEach { blockId ->
            if ((blockId == TEXT_BLOCK_ID || blockId in imageIdSet) && blockId !in normalized) {
                normalized.add(blockId)
            }
        }
        imageIds.forEach { imageId ->
            if (imageId !in normalized) {
                normalized.add(imageId)
            }
        }
        return normalized
    }

    /**
     * The MIME type comes from `getType`, or is empty on error. Name and size come from the
     * OpenableColumns query, keeping the time-based fallback name when a column is missing. A size
     * that was not found falls back to the file descriptor's `statSize`, then to 0, and negative
     * values are raised to 0.
     */
    private fun queryPendingImageMeta(uri: Uri): PendingImageMeta {
        val resolver = getApplication<Application>().contentResolver
        val fallbackName = "image_${System.currentTimeMillis()}"
        var displayName = fallbackName
        var sizeBytes = -1L
        val mime = runCatching { resolver.getType(uri).orEmpty() }.getOrDefault("")
        runCatching {
            resolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null
            )?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst()) {
                    if (nameIndex >= 0) {
                        displayName = cursor.getString(nameIndex) ?: fallbackName
                    }
                    if (sizeIndex >= 0) {
                        sizeBytes = cursor.getLong(sizeIndex)
                    }
                }
            }
        }
        // -1 is the "not found" value set above; an explicit size of 0 from the query skips the
        // descriptor lookup.
        if (sizeBytes < 0L) {
            sizeBytes = runCatching {
                resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
            }.getOrDefault(0L)
        }
        return PendingImageMeta(
            name = displayName.ifBlank { fallbackName },
            sizeBytes = sizeBytes.coerceAtLeast(0L),
            mime = mime
        )
    }

    private fun isConnected(state: UiState): Boolean {
        return state.connectionState == ConnectionState.PAIRED || state.connectionState == ConnectionState.ACTIVE
    }

    /**
     * Returns null when reading fails, the file is empty or it does not decode. PNG or JPEG files
     * within 10 MiB are sent byte for byte. Anything else is scaled so its longest side is at most
     * 1920, then JPEG-encoded. For example, 4000×3000 scales by 0.48 to 1920×1440.
     */
    internal fun prepareImage(uri: Uri): PreparedImage? {
        val resolver = getApplication<Application>().contentResolver
        val original = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return null
        if (original.isEmpty()) return null
        // The full bitmap is decoded even on the passthrough path, both to reject undecodable data
        // and to report width and height.
        val sourceBitmap = BitmapFactory.decodeByteArray(original, 0, original.size) ?: return null
        val sourceMime = resolver.getType(uri).orEmpty().lowercase()
        val passthroughMime = when {
            sourceMime.contains("png") -> "image/png"
            sourceMime.contains("jpeg") || sourceMime.contains("jpg") -> "image/jpeg"
            else -> ""
        }
        // The limit is 10 × 1024 × 1024 = 10485760 bytes. Passthrough depends on the MIME string
        // from the resolver containing png, jpeg or jpg.
        if (original.size <= IMAGE_MAX_BYTES && passthroughMime.isNotBlank()) {
            val width = sourceBitmap.width
            val height = sourceBitmap.height
            val imageId = UUID.randomUUID().toString()
            val prepared = PreparedImage(
                imageId = imageId,
                mime = passthroughMime,
                width = width,
                height = height,
                originalBytes = original.size,
                compressed = original,
                sha256 = sha256(original)
            )
            sourceBitmap.recycle()
            return prepared
        }

        var bitmap = sourceBitmap
        val maxSide = max(bitmap.width, bitmap.height)
        if (maxSide > IMAGE_MAX_SIDE) {
            val scale = IMAGE_MAX_SIDE.toFloat() / maxSide.toFloat()
            val scaledWidth = (bitmap.width * scale).toInt().coerceAtLeast(1)
            val scaledHeight = (bitmap.height * scale).toInt().coerceAtLeast(1)
            val resized = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
            // `createScaledBitmap` can return the same instance, so the source is recycled only
            // when a new bitmap came back.
            if (resized != bitmap) {
                bitmap.recycle()
                bitmap = resized
            }
        }
        // When no quality level fits the limit, the bitmap is released and the image is rejected.
        val compressed = compressJpeg(bitmap) ?: run {
            bitmap.recycle()
            return null
        }
        val width = bitmap.width
        val height = bitmap.height
        bitmap.recycle()
        val imageId = UUID.randomUUID().toString()
        return PreparedImage(
            imageId = imageId,
            mime = "image/jpeg",
            width = width,
            height = height,
            originalBytes = original.size,
            compressed = compressed,
            sha256 = sha256(compressed)
        )
    }

    /**
     * Tries qualities 85, 75 and 65, resetting one buffer each time, and returns the first result
     * within 10 MiB. It returns null if even quality 65 is too large.
     */
    private fun compressJpeg(bitmap: Bitmap): ByteArray? {
        val output = ByteArrayOutputStream()
        val qualityLevels = intArrayOf(85, 75, 65)
        qualityLevels.forEach { quality ->
            output.reset()
            val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
            if (ok && output.size() <= IMAGE_MAX_BYTES) {
                return output.toByteArray()
            }
        }
        return null
    }

    /**
     * `toByteArray()` uses UTF-8. Each byte becomes two lowercase hex digits, giving 64
     * characters.
     */
    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(text.toByteArray())
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Hashes exactly the bytes that are streamed, whether original or re-encoded, so the value
     * matches the concatenated chunks.
     */
    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(bytes)
        return hash.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Pro or an unused trial both pass. For example, `isPro` false with `trialUsed` false returns
     * true.
     */
    private fun hasProEntitlement(state: UiState): Boolean {
        return state.isPro || !state.trialUsed
    }

    internal fun deriveBillingUrlFromServer(serverUrl: String): String {
        val raw = serverUrl.trim()
        if (raw.isBlank()) return ""
        val parsed = runCatching { Uri.parse(raw) }.getOrNull() ?: return ""
        val host = parsed.host?.trim().orEmpty()
        if (host.isBlank()) return ""
        return "http://$host:8090"
    }

    /**
     * All setters use `apply`, which writes to disk asynchronously; string values are trimmed
     * before they are stored.
     */
    private fun persistBillingApiUrl(value: String) {
        appPrefs.edit().putString(PREF_BILLING_API_URL, value.trim()).apply()
    }

    private fun clearBillingApiUrl() {
        appPrefs.edit().remove(PREF_BILLING_API_URL).apply()
    }

    private fun loadBillingApiUrl(): String {
        return appPrefs.getString(PREF_BILLING_API_URL, "").orEmpty().trim()
    }

    internal fun persistServerUrl(value: String) {
        appPrefs.edit().putString(PREF_SERVER_URL, value.trim()).apply()
    }

    private fun persistPairCode(value: String) {
        appPrefs.edit().putString(PREF_PAIR_CODE, value.trim()).apply()
    }

    private fun persistLanguage(value: AppLanguage) {
        appPrefs.edit().putString(PREF_LANGUAGE, value.code).apply()
    }

    private fun persistDeviceName(value: String) {
        appPrefs.edit().putString(PREF_DEVICE_NAME, value.trim()).apply()
    }

    private fun loadAppLanguage(): AppLanguage {
        // A missing key is passed on as null to `AppLanguage.fromCode`.
        val code = appPrefs.getString(PREF_LANGUAGE, null)
        return AppLanguage.fromCode(code)
    }

    /**
     * A missing or blank pair code becomes "123456", and a missing or blank name becomes "Android
     * Phone". The server URL has no default.
     */
    private fun loadConnectionDefaults(): Triple<String, String, String> {
        val serverUrl = appPrefs.getString(PREF_SERVER_URL, "").orEmpty()
        val pairCode = appPrefs.getString(PREF_PAIR_CODE, "123456").orEmpty().ifBlank { "123456" }
        val deviceName = appPrefs.getString(PREF_DEVICE_NAME, "Android Phone").orEmpty().ifBlank { "Android Phone" }
        return Triple(serverUrl, pairCode, deviceName)
    }

    // 将设备稳定身份持久化到本地，确保重启后仍能识别同一台 Android 端。
    private fun resolveStableDeviceId(application: Application): String {
        // Opens the prefs itself, since it runs from a property initializer. A stored non-blank id
        // is reused unchanged. Otherwise the id is "android-" followed by ANDROID_ID, or by a
        // random UUID.
        val prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(PREF_STABLE_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) return existing
        val androidId = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
        // 排除部分设备上重复出现的固定 ANDROID_ID，此时改用随机 UUID。
        val generated = if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
            "android-$androidId"
        } else {
            "android-${UUID.randomUUID()}"
        }
        // Stored so that the random UUID fallback stays the same across restarts.
        prefs.edit().putString(PREF_STABLE_DEVICE_ID, generated).apply()
        return generated
    }

    private fun resolveDevicePublicFingerprint(): String {
        return runCatching { DeviceIdentity.getOrCreatePublicKeyFingerprint() }.getOrDefault("")
    }

    /**
     * Shared keys and limits. The two checkout URLs are the deep links that `onBillingDeepLink`
     * parses. `MAX_PENDING_IMAGES` matches the literal 10 in the user-facing messages.
     */
    companion object {
        internal const val PREFS_NAME = "remoteinput_prefs"
        private const val PREF_SERVER_URL = "server_url"
        private const val PREF_PAIR_CODE = "pair_code"
        private const val PREF_DEVICE_NAME = "device_name"
        internal const val PREF_LANGUAGE = "language"
        private const val PREF_BILLING_API_URL = "billing_api_url"
        private const val PREF_STABLE_DEVICE_ID = "stable_device_id"
        internal const val CHECKOUT_SUCCESS_URL = "remoteinput://billing/success"
        internal const val CHECKOUT_CANCEL_URL = "remoteinput://billing/cancel"
        /**
         * 64 × 1024 = 65536 bytes per chunk. Base64 turns a full chunk into 87384 characters.
         */
        private const val IMAGE_CHUNK_BYTES = 64 * 1024
        private const val IMAGE_MAX_BYTES = 10 * 1024 * 1024
        /**
         * A limit on the longest side in pixels, applied only to images that are re-encoded as
         * JPEG.
         */
        private const val IMAGE_MAX_SIDE = 1920
        private const val MAX_PENDING_IMAGES = 10
    }
}
