/*
 * Drives MainActivity end to end against a local N9StandInServer, through an AppScreen helper. The
 * helper launches the activity, types into its fields, taps its buttons, lets the system side act
 * and waits for a status text. One test covers the channels and the permission requested at
 * launch, and a connect followed by a disconnect. It then relaunches to check the saved profile
 * and last state, and tries two unusable server values that end stopped with the connect error.
 */
package com.pellerel.android.ui

import android.Manifest
import android.app.NotificationManager
import com.pellerel.android.R
import com.pellerel.stubs.AppScreen
import com.pellerel.stubs.N9StandInServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun connectsDisconnectsAndKeepsTheProfileAsAUserSeesIt() {
        N9StandInServer(mapOf("secret-1" to null)).use { server ->
            val screen = AppScreen.launch()
            val channels = screen.activity.getSystemService(NotificationManager::class.java).notificationChannels
            assertEquals(setOf("n9_vpn", "n9_support"), channels.map { it.id }.toSet())
            val asked = shadowOf(screen.activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)

            screen.type("127.0.0.1:${server.controlPort}", "secret-1")
            screen.tap(screen.connect)
            // Connect shows the profile-ready text at once, before the system side has acted.
            assertEquals(screen.activity.getString(R.string.profile_ready), screen.status.text.toString())
            screen.systemActs()
            assertEquals("connected", screen.awaitStatus("connected"))
            screen.tap(screen.disconnect)
            screen.systemActs()
            assertEquals("stopped", screen.awaitStatus("stopped"))

            val reopened = AppScreen.launch()
            assertEquals("127.0.0.1:${server.controlPort}" to "secret-1", reopened.server.text.toString() to reopened.secret.text.toString())
            // The reopened screen reads the last state from preferences, without any error text.
            assertEquals("stopped", reopened.status.text.toString())

            // An empty server and one without a port both reach the service and end as stopped
            // with the generic error; the button stays usable.
            for (bad in listOf("", "127.0.0.1")) {
                reopened.type(bad, "secret-1")
                reopened.tap(reopened.connect)
                reopened.systemActs()
                assertEquals("stopped: Ошибка подключения.", reopened.awaitStatus("stopped:"))
            }
            assertTrue(reopened.connect.isEnabled)
        }
    }
}
