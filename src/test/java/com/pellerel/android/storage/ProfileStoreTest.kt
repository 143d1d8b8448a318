/*
 * Checks ProfileStore against the preferences file it writes, n9_profiles. The file holds the
 * profile list under "profiles", the selected id under "selected_profile_id" and one copy of the
 * selected profile under "selected_profile", each stored with a ciphertext field. The tests cover
 * saving and selecting, reading the single copy when the list is gone, and damaged data that must
 * read as empty instead of throwing.
 */
package com.pellerel.android.storage

import android.content.Context
import com.pellerel.android.model.VpnProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = ProfileStore(context)
    private val prefs = context.getSharedPreferences("n9_profiles", Context.MODE_PRIVATE)
    private val first = VpnProfile(id = "a", server = "127.0.0.1:4430", secretKey = "secret-a")
    private val second = VpnProfile(id = "b", server = "127.0.0.1:4431", secretKey = "secret-b")

    @Test
    fun savesSelectsLoadsDeletesAndClears() {
        // Each save adds the profile and selects it. The list keeps save order, and the last
        // profile saved is selected.
        store.saveSelectedProfile(first)
        store.saveSelectedProfile(second)
        assertEquals(listOf(first, second), store.loadProfiles())
        assertEquals(second, store.selectedProfile())
        // The stored list holds a ciphertext field, and the secret key does not appear in it as
        // plain text.
        assertTrue(prefs.getString("profiles", "")!!.contains("ciphertext"))
        assertTrue(!prefs.getString("profiles", "")!!.contains("secret-a"))

        store.selectProfile("a")
        assertEquals(first, store.selectedProfile())

        // Deleting the selected profile returns the one selected afterwards, here the only one
        // left.
        assertEquals(second, store.deleteProfile("a"))
        assertEquals(listOf(second), store.loadProfiles())
        assertEquals(second, store.selectedProfile())

        // Deleting the last profile returns null and leaves nothing selected.
        assertNull(store.deleteProfile("b"))
        assertNull(store.selectedProfile())

        store.saveSelectedProfile(first)
        store.clear()
        assertEquals(emptyList<VpnProfile>(), store.loadProfiles())
        assertNull(store.selectedProfile())
    }

    @Test
    fun readsTheSingleCopyWhenTheListIsMissing() {
        store.saveSelectedProfile(first)
        // Removing the list and the selected id leaves only the single saved copy.
        prefs.edit().remove("profiles").remove("selected_profile_id").apply()

        assertEquals(first, store.selectedProfile())
        assertEquals(listOf(first), store.loadProfiles())
    }

    @Test
    fun unreadableDataGivesNothingRatherThanAThrow() {
        store.saveSelectedProfile(first)
        // Reverses the ciphertext inside an otherwise well-formed envelope, and replaces the list
        // with text that is not JSON.
        val envelope = EncryptedProfileEnvelope.fromJson(org.json.JSONObject(prefs.getString("selected_profile", null)!!))
        prefs.edit()
            .putString("profiles", "not json")
            .putString("selected_profile", envelope.copy(ciphertext = envelope.ciphertext.reversed()).toJson().toString())
            .apply()

        // Both reads give empty results instead of throwing.
        assertEquals(emptyList<VpnProfile>(), store.loadProfiles())
        assertNull(store.selectedProfile())
    }
}
