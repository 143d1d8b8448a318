/*
 * Runs the push message service under Robolectric and checks what each kind of message leaves
 * behind. That means the saved token, posted notifications and their content intents, timestamps
 * in the push preferences, and broadcasts. Messages are built from a data Bundle, so only data
 * fields are exercised. Results are read from the shadow NotificationManager and from the
 * broadcasts Robolectric records on the application context.
 */
package com.pellerel.android.push

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class N9FirebaseMessagingServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test, so each test gets a freshly created service.
     */
    private val service = Robolectric.buildService(N9FirebaseMessagingService::class.java).create().get()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val prefs = context.getSharedPreferences(N9FirebaseMessagingService.PREFS_PUSH, Context.MODE_PRIVATE)

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } })

    /**
     * The action of every broadcast sent through the application context so far.
     */
    private fun broadcastActions() = shadowOf(context).broadcastIntents.map { it.action }

    @Test
    fun savesANewToken() {
        service.onNewToken("token-1")
        assertEquals("token-1", prefs.getString(N9FirebaseMessagingService.KEY_FCM_TOKEN, null))
    }

    @Test
    fun anUpdateMessageNotifiesAndAsksForAnUpdateCheck() {
        // The "kind" field set to update selects the update path.
        service.onMessageReceived(message("title" to "Новая версия", "body" to "Доступно обновление", "kind" to "update"))

        val notification = notifications.allNotifications.single()
        // "android.title" is the extras key under which a Notification keeps its title.
        assertEquals("Новая версия", notification.extras.getString("android.title"))
        // The content intent is a PendingIntent; savedIntent is the Intent it opens when tapped.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals("com.pellerel.android.action.UPDATE", opened.action)
        assertEquals("update", opened.getStringExtra(N9FirebaseMessagingService.EXTRA_PUSH_CATEGORY))
        assertTrue(opened.getBooleanExtra(N9FirebaseMessagingService.EXTRA_UPDATE_PUSH, false))
        // A stored time above 0 proves that the update-check request was recorded.
        assertTrue(prefs.getLong(N9FirebaseMessagingService.KEY_UPDATE_CHECK_REQUESTED_AT, 0) > 0)
        assertTrue(N9FirebaseMessagingService.ACTION_UPDATE_CHECK_REQUESTED in broadcastActions())
    }

    @Test
    fun otherMessagesTakeTheirCategoryWithoutAnUpdateCheck() {
        // With neither kind nor category, the message is filed as news and opens with no action.
        service.onMessageReceived(message("title" to "Новости сервиса", "body" to "Что нового"))

        val opened = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals("news", opened.getStringExtra(N9FirebaseMessagingService.EXTRA_PUSH_CATEGORY))
        assertEquals(null, opened.action)
        assertTrue(N9FirebaseMessagingService.ACTION_UPDATE_CHECK_REQUESTED !in broadcastActions())
    }

    @Test
    fun aSilentSupportLogRequestIsRecordedWithoutANotification() {
        // The category still matches with spaces around it and in mixed case. A message of this
        // category posts nothing, even though it has a title.
        service.onMessageReceived(message("category" to " Support_Log_Request ", "title" to "x"))

        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(prefs.getLong(N9FirebaseMessagingService.KEY_SUPPORT_REFRESH_REQUESTED_AT, 0) > 0)
        assertTrue(N9FirebaseMessagingService.ACTION_SUPPORT_REFRESH_REQUESTED in broadcastActions())
    }
}
