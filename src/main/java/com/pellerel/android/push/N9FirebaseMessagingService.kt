/*
 * Turns each incoming push into a silent support-log request, an ignored empty message or a
 * visible notification. onMessageReceived runs the flow: it checks for the silent request first
 * and resolves the title and body. It then picks a category, fires the update-check broadcast for
 * "update" and posts a notification whose tap opens MainActivity with the category in its extras.
 * The token and the request timestamps share the PREFS_PUSH preferences, and both broadcasts are
 * limited to this app's package.
 */
package com.pellerel.android.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pellerel.android.R
import com.pellerel.android.ui.MainActivity

class N9FirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Only keeps the token locally; each new token overwrites the last one.
     */
    override fun onNewToken(token: String) {
        getSharedPreferences(PREFS_PUSH, MODE_PRIVATE).edit().putString(KEY_FCM_TOKEN, token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Checked first so a support-log request never shows a notification, even if it carries a
        // title or body.
        if (handleSilentSupportLogRequest(message.data)) return
        // The title falls back from the notification payload to data["title"] and then to the app
        // name, so it is blank only when a blank value is actually sent; the body falls back to an
        // empty string.
        val title = message.notification?.title ?: message.data["title"] ?: getString(R.string.app_name)
        val body = message.notification?.body ?: message.data["body"] ?: ""
        if (title.isBlank() && body.isBlank()) return
        val category = pushCategory(title, body, message.data)
        requestUpdateCheckIfNeeded(category)
        showForegroundNotification(title, body, message.data, category)
    }

    /**
     * Matches "support_log_request" in either kind or category after trimming and lowercasing, so
     * " Support_Log_Request " counts; true tells the caller to stop.
     */
    private fun handleSilentSupportLogRequest(data: Map<String, String>): Boolean {
        val kind = data["kind"]?.trim()?.lowercase()
        val category = data["category"]?.trim()?.lowercase()
        if (kind != "support_log_request" && category != "support_log_request") {
            return false
        }
        getSharedPreferences(PREFS_PUSH, MODE_PRIVATE)
            .edit()
            .putLong(KEY_SUPPORT_REFRESH_REQUESTED_AT, System.currentTimeMillis())
            .apply()
        sendBroadcast(Intent(ACTION_SUPPORT_REFRESH_REQUESTED).setPackage(packageName))
        return true
    }

    /**
     * A non-blank category is used as it is, even outside the five built-in ones, so " News "
     * becomes "news". Otherwise kind, category, title and body are joined and tested in order, so
     * "Profile update ready" gives "update" because that test comes first. Anything unmatched is
     * "support".
     */
    private fun pushCategory(title: String, body: String, data: Map<String, String>): String {
        data["category"]?.trim()?.lowercase()?.takeIf { it.isNotBlank() }?.let { return it }
        val text = listOfNotNull(data["kind"], data["category"], title, body).joinToString(" ").lowercase()
        return when {
            "update" in text || "обнов" in text -> "update"
            "news" in text || "новост" in text -> "news"
            "profile" in text || "профил" in text -> "profile"
            "subscription" in text || "доступ" in text -> "subscription"
            else -> "support"
        }
    }

    /**
     * Other categories leave the timestamp and broadcast untouched.
     */
    private fun requestUpdateCheckIfNeeded(category: String) {
        if (category != "update") return
        getSharedPreferences(PREFS_PUSH, MODE_PRIVATE)
            .edit()
            .putLong(KEY_UPDATE_CHECK_REQUESTED_AT, System.currentTimeMillis())
            .apply()
        sendBroadcast(Intent(ACTION_UPDATE_CHECK_REQUESTED).setPackage(packageName))
    }

    private fun showForegroundNotification(title: String, body: String, data: Map<String, String>, category: String) {
        // The custom action lets MainActivity tell an update tap from a plain launch.
        val intent = (if (category == "update") {
            Intent("com.pellerel.android.action.UPDATE").setClass(this, MainActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java)
        }).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top instead of
            // stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_PUSH_NOTIFICATION, true)
            putExtra(EXTRA_PUSH_CATEGORY, category)
            if (category == "update") {
                putExtra(EXTRA_UPDATE_PUSH, true)
            }
            data["kind"]?.let { putExtra("kind", it) }
            data["category"]?.let { putExtra("category", it) }
        }
        // Time-derived id keeps notifications from replacing each other; the remainder keeps it
        // within Int range before narrowing. It is also the request code, so each notification
        // keeps its own PendingIntent and extras.
        val notificationId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        // FLAG_IMMUTABLE fixes the extras once created; FLAG_UPDATE_CURRENT refreshes them if the
        // same request code is reused.
        val pending = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = Notification.Builder(this, "n9_support")
            .setSmallIcon(R.drawable.ic_n9_tile)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setColor(getColor(R.color.n9_notification_green))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        getSystemService(NotificationManager::class.java).notify(notificationId, notification)
    }

    companion object {
        const val PREFS_PUSH = "n9_push"
        const val KEY_FCM_TOKEN = "fcm_token"
        const val KEY_SUPPORT_REFRESH_REQUESTED_AT = "support_refresh_requested_at"
        const val KEY_UPDATE_CHECK_REQUESTED_AT = "update_check_requested_at"
        const val EXTRA_PUSH_NOTIFICATION = "n9_push_notification"
        const val EXTRA_PUSH_CATEGORY = "n9_push_category"
        const val EXTRA_UPDATE_PUSH = "n9_update_push"
        const val ACTION_SUPPORT_REFRESH_REQUESTED = "com.pellerel.android.SUPPORT_REFRESH_REQUESTED"
        const val ACTION_UPDATE_CHECK_REQUESTED = "com.pellerel.android.UPDATE_CHECK_REQUESTED"
    }
}
