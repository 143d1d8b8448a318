/*
 * Builds a one-screen UI in code where the user enters a server and a secret key. Connect saves
 * them into the selected stored profile, gets VPN consent and starts N9VpnService with a
 * TunnelConfig. connect saves first and then either asks for consent, resuming in
 * onActivityResult, or starts at once. startTunnel reads the profile back from ProfileStore, so
 * the save must come before it. Status arrives two ways: through a receiver registered only
 * between onResume and onPause, and from the last state in the tunnel-status preferences, read on
 * every resume.
 */
package com.pellerel.android.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.pellerel.android.BuildConfig
import com.pellerel.android.R
import com.pellerel.android.model.NodeSelection
import com.pellerel.android.model.TransportPreference
import com.pellerel.android.model.VpnProfile
import com.pellerel.android.storage.ProfileStore
import com.pellerel.android.vpn.N9VpnService
import com.pellerel.android.vpn.TunnelConfig

/**
 * The app's start: a server and a secret key, Connect and Disconnect, and the tunnel's state as
 * N9VpnService broadcasts it.
 */
class MainActivity : Activity() {
    /**
     * Created in onCreate. connect writes the selected profile through it and startTunnel reads it
     * back.
     */
    private lateinit var profileStore: ProfileStore
    private lateinit var serverInput: EditText
    private lateinit var secretInput: EditText
    private lateinit var statusText: TextView

    /**
     * Shows the EXTRA_STATE and EXTRA_ERROR of each status broadcast. It only runs while
     * registered, from onResume to onPause.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showStatus(intent.getStringExtra(N9VpnService.EXTRA_STATE), intent.getStringExtra(N9VpnService.EXTRA_ERROR))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        profileStore = ProfileStore(this)
        // Runs on every launch, before anything can post to the channels; creating a channel that
        // already exists is allowed.
        createNotificationChannels()
        // The notification permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
        serverInput = EditText(this).apply { setHint(R.string.server_hint) }
        secretInput = EditText(this).apply {
            setHint(R.string.secret_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val connectButton = Button(this).apply {
            setText(R.string.connect)
            setOnClickListener { connect() }
        }
        val disconnectButton = Button(this).apply {
            setText(R.string.disconnect)
            setOnClickListener { startService(N9VpnService.disconnectIntent(this@MainActivity)) }
        }
        statusText = TextView(this)
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Adds the views top to bottom in this order.
                listOf(serverInput, secretInput, connectButton, disconnectButton, statusText).forEach(::addView)
            }
        )
        // Fills the fields from the selected profile, so a reopened screen shows the last saved
        // server and key.
        profileStore.selectedProfile()?.let { profile ->
            serverInput.setText(profile.server)
            secretInput.setText(profile.secretKey)
        }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(N9VpnService.ACTION_STATUS)
        if (Build.VERSION.SDK_INT >= 33) {
            // Status intents stay inside the app, so on API 33 and later the receiver is
            // registered as not exported.
            registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(statusReceiver, filter)
        }
        // The receiver misses broadcasts sent while the screen was paused, so the last saved state
        // is shown here. No error is read from preferences, which is why a reopened screen shows
        // just "stopped".
        getSharedPreferences(N9VpnService.PREFS_TUNNEL_STATUS, MODE_PRIVATE)
            .getString(N9VpnService.KEY_TUNNEL_STATE, null)
            ?.let { showStatus(it, null) }
    }

    override fun onPause() {
        // Unregisters before calling super, matching the registration in onResume.
        unregisterReceiver(statusReceiver)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only granted consent starts the tunnel. On refusal nothing happens and the status keeps
        // the profile-ready text.
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) {
            startTunnel()
        }
    }

    private fun connect() {
        val server = serverInput.text.toString().trim()
        val secretKey = secretInput.text.toString().trim()
        // copy keeps every other field of the selected profile, such as its id, nodes and routing,
        // and replaces only server and key. With nothing selected, a new profile is made.
        val profile = profileStore.selectedProfile()?.copy(server = server, secretKey = secretKey)
            ?: VpnProfile(server = server, secretKey = secretKey)
        // Saved before consent so startTunnel, which may run later from onActivityResult, reads
        // these values back. The inputs are not checked here: an empty server, or one without a
        // port, is saved anyway and comes back as a stopped status.
        profileStore.saveSelectedProfile(profile)
        statusText.setText(R.string.profile_ready)
        // prepare returns null when consent is already held, and the tunnel then starts at once.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_CONSENT)
        } else {
            startTunnel()
        }
    }

    private fun startTunnel() {
        // Returns silently when no profile is selected.
        val profile = profileStore.selectedProfile() ?: return
        // Always uses Auto node selection, Auto transport and auto-reconnect on. ANDROID_ID falls
        // back to "" when it is null.
        val config = TunnelConfig.fromProfile(
            profile = profile,
            deviceID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
            clientVersion = BuildConfig.VERSION_NAME,
            nodeSelection = NodeSelection.Auto,
            transportPreference = TransportPreference.Auto,
            autoReconnectEnabled = true,
        )
        startService(N9VpnService.connectIntent(this, config))
    }

    private fun showStatus(state: String?, error: String?) {
        // Joins the state and a non-blank error with ": ". For example, "stopped" and "Ошибка
        // подключения." give "stopped: Ошибка подключения.", while a blank error leaves just the
        // state.
        statusText.text = listOfNotNull(state, error?.takeIf { it.isNotBlank() }).joinToString(": ")
    }

    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel("n9_vpn", getString(R.string.vpn_notification_title), NotificationManager.IMPORTANCE_LOW)
        )
        manager.createNotificationChannel(
            NotificationChannel("n9_support", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    private companion object {
        /**
         * The request codes differ so that onActivityResult acts only on the consent result.
         */
        const val REQUEST_VPN_CONSENT = 1
        const val REQUEST_NOTIFICATIONS = 2
    }
}
