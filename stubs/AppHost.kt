/*
 * Stand-in for the Android device (the host): launches MainActivity under Robolectric as Android
 * would, runs the services that the app starts and stops, and prints the view model's state each
 * time it changes, for app.seconds seconds (30 unless set). It does only the host's part.
 */
package stubs

import android.app.Application
import android.app.Service
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.quadevel.mvp.MainActivity
import com.quadevel.mvp.MainViewModel
import com.quadevel.mvp.UiState
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        var shown: UiState? = null
        repeat(System.getProperty("app.seconds", "30").toInt() * 1000 / PUMP_MS) {
            pump()
            val state = viewModel.uiState.value
            if (state != shown) {
                println(state)
                shown = state
            }
        }
    }

    companion object {
        private const val PUMP_MS = 20
        private val services = HashMap<Pair<Application, String>, ServiceController<out Service>>()

        /**
         * Runs the main looper for a moment, as the device would, and hands the intents that the app
         * sent with startService to their services.
         */
        fun pump() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PUMP_MS.toLong()))
            val app = RuntimeEnvironment.getApplication()
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val key = app to intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                val controller = services.getOrPut(key) {
                    Robolectric.buildService(Class.forName(key.second) as Class<Service>, intent).create()
                }
                controller.get().onStartCommand(intent, 0, 0)
                if (shadowOf(controller.get()).isStoppedBySelf) services.remove(key)?.destroy()
            }
            Thread.sleep(PUMP_MS.toLong())
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
