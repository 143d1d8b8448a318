/*
 * The app's start: Robolectric stands in for Android, the host that launches MainActivity, and
 * AppScreen does what a user and the system do on that screen. Run it as
 *     mvn -B test -Dtest=AppStart
 * It starts the N9 server stand-in on 127.0.0.1, launches MainActivity, types a server and a secret,
 * taps Connect, gives VPN consent and starts the service that the activity asked for, as the
 * system would, prints the status line, then taps Disconnect and prints it again.
 */
package com.pellerel.stubs

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pellerel.android.ui.MainActivity
import com.pellerel.android.vpn.N9VpnService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        N9StandInServer(mapOf("demo-secret" to null)).use { server ->
            val screen = AppScreen.launch()
            screen.type("127.0.0.1:${server.controlPort}", "demo-secret")
            screen.tap(screen.connect)
            screen.systemActs()
            println("status: " + screen.awaitStatus("connected"))
            screen.tap(screen.disconnect)
            screen.systemActs()
            println("status: " + screen.awaitStatus("stopped"))
        }
    }
}

/** MainActivity's screen, as a user sees and works it, and the system's part beside it. */
class AppScreen private constructor(val activity: MainActivity) {
    private val views = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    val server = views.getChildAt(0) as EditText
    val secret = views.getChildAt(1) as EditText
    val connect = views.getChildAt(2) as Button
    val disconnect = views.getChildAt(3) as Button
    val status = views.getChildAt(4) as TextView
    private val service by lazy { Robolectric.buildService(N9VpnService::class.java).create().get() }
    private var startId = 0

    fun type(server: String, secret: String) {
        this.server.setText(server)
        this.secret.setText(secret)
    }

    fun tap(button: Button) {
        button.performClick()
        idle()
    }

    /** Gives the VPN consent the activity asks for and starts the services it asked to start. */
    fun systemActs() {
        val activityShadow = shadowOf(activity)
        activityShadow.nextStartedActivityForResult?.let {
            activityShadow.receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: break
            service.onStartCommand(intent, 0, ++startId)
        }
        idle()
    }

    /** Waits for the status line to show a state, and gives the whole line. */
    fun awaitStatus(state: String): String {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            val line = status.text.toString()
            if (line.startsWith(state)) return line
            Thread.sleep(20)
        }
        throw AssertionError("the status line shows \"${status.text}\", not $state")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        fun launch() = AppScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }
}
