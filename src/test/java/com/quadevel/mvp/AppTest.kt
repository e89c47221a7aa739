package com.quadevel.mvp

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.quadevel.mvp.connection.ConnectionRepository
import com.quadevel.mvp.network.ConnectionState
import com.quadevel.mvp.network.Envelope
import com.quadevel.mvp.network.MessageType
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.tls.HandshakeCertificates
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubs.AppHost
import stubs.BillingStandIn
import stubs.DesktopStandIn

/**
 * Each test starts the app as Android would, through MainActivity, with the desktop and billing
 * stand-ins running on loopback.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val folder = TemporaryFolder()
    protected lateinit var desktop: DesktopStandIn
    protected lateinit var billing: BillingStandIn
    private val launched = mutableListOf<ActivityController<MainActivity>>()
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val prefs get() = app.getSharedPreferences(MainViewModel.PREFS_NAME, 0)

    @Before
    fun startStandIns() {
        // lifecycle keeps its factory, with the Application of the test that made it, in a static.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        desktop = DesktopStandIn(outputDir = folder.newFolder()).start()
        billing = BillingStandIn().start()
    }

    @After
    fun stopStandIns() {
        // Finishing each activity clears its view model, so none of its work reaches the next test.
        launched.forEach { it.pause().stop().destroy() }
        ConnectionRepository.disconnect()
        desktop.close()
        billing.close()
    }

    protected fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }

    protected val ActivityController<MainActivity>.viewModel: MainViewModel
        get() = ViewModelProvider(get())[MainViewModel::class.java]

    protected fun start(): MainViewModel = launch().viewModel

    /** Started with the default pair code: finds the stand-in and pairs, billing answered. */
    protected fun connected(): MainViewModel = start().also { vm ->
        waitFor { vm.uiState.value.connectionState == ConnectionState.ACTIVE && vm.uiState.value.trialUsed }
    }

    /** Makes this device's user one that the billing stand-in counts as paid before the app starts. */
    protected fun paidBeforeStart(plan: String, expireAt: String, gracePeriod: Boolean = false) {
        prefs.edit().putString("stable_device_id", "android-paid").commit()
        billing.markPaid("android-paid", plan, expireAt, gracePeriod)
    }

    /** Started with a pair code that no desktop answers, and no server URL. */
    protected fun startedAlone(): MainViewModel {
        prefs.edit().putString("pair_code", "000000").commit()
        return start().also { vm -> waitFor { vm.uiState.value.errorMessage.isNotBlank() } }
    }

    protected fun waitFor(condition: () -> Boolean) {
        // The host runs what the app started (services included) before each look.
        repeat(500) {
            AppHost.pump()
            if (condition()) return
        }
        fail("timed out")
    }

    protected fun MainViewModel.idle() = waitFor { !uiState.value.isSubmitting }

    protected fun notifications(): List<Notification> =
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { it.notification }

    /** Another phone, paired with the desktop through its own socket when this returns. */
    protected fun otherDevice(deviceId: String): WebSocket {
        val certificates = HandshakeCertificates.Builder().addInsecureHost("localhost").build()
        val answered = CountDownLatch(1)
        val socket = OkHttpClient.Builder()
            .sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager)
            .build()
            .newWebSocket(Request.Builder().url("wss://localhost:${desktop.port}").build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) = answered.countDown()
            })
        val pairing = JSONObject().put("pairCode", "123456").put("deviceId", deviceId).put("deviceName", "Other Phone")
        socket.send(Envelope(type = MessageType.PAIR_REQUEST, sessionId = "other", seq = 1, payload = pairing).toJsonText())
        assertTrue(answered.await(5, TimeUnit.SECONDS))
        return socket
    }
}
