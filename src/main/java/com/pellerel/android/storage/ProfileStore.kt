/*
 * Keeps VPN profiles in private preferences as an encrypted list, a selected id and a separate
 * encrypted copy of the selected profile. Each value is JSON encrypted with AES-GCM under an
 * Android Keystore key made on first use and wrapped in an EncryptedProfileEnvelope. Reads that
 * fail to parse or decrypt return null or an empty list instead of throwing. When the list is
 * missing or unreadable, the selected copy serves as a one-item list.
 */
package com.pellerel.android.storage

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.pellerel.android.model.VpnProfile
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class ProfileStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences("n9_profiles", Context.MODE_PRIVATE)

    /**
     * Looks up the stored id in the list first. With no id or no match it falls back to the
     * separate copy, and returns null if that is missing or unreadable.
     */
    fun selectedProfile(): VpnProfile? {
        selectedProfileID()?.let { selectedID ->
            loadProfiles().firstOrNull { it.id == selectedID }?.let { return it }
        }
        val raw = preferences.getString(KEY_SELECTED_PROFILE, null) ?: return null
        return runCatching {
            val envelope = EncryptedProfileEnvelope.fromJson(JSONObject(raw))
            VpnProfile.fromJson(JSONObject(decrypt(envelope)))
        }.getOrNull()
    }

    fun saveSelectedProfile(profile: VpnProfile) {
        // The profile replaces any entry with the same id, moves to the end and becomes the
        // selection.
        val profiles = loadProfiles().filterNot { it.id == profile.id }.plus(profile)
        saveProfiles(profiles, selectedProfileID = profile.id)
        val json = profile.toJson().toString()
        val envelope = encrypt(json)
        // The separate copy is written too, so selectedProfile and the legacy fallback still find
        // it.
        preferences.edit().putString(KEY_SELECTED_PROFILE, envelope.toJson().toString()).apply()
    }

    fun loadProfiles(): List<VpnProfile> {
        val raw = preferences.getString(KEY_PROFILES, null) ?: return legacyProfileList()
        return runCatching {
            val envelope = EncryptedProfileEnvelope.fromJson(JSONObject(raw))
            val array = JSONArray(decrypt(envelope))
            buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped, and any decrypt or parse
                    // error falls back to the legacy list.
                    array.optJSONObject(index)?.let { add(VpnProfile.fromJson(it)) }
                }
            }
        }.getOrNull() ?: legacyProfileList()
    }

    /**
     * The selection defaults to the first profile. Null, as for an empty list, is stored as an
     * empty string, which selectedProfileID reads as no selection.
     */
    fun saveProfiles(profiles: List<VpnProfile>, selectedProfileID: String? = profiles.firstOrNull()?.id) {
        val array = JSONArray()
        profiles.forEach { array.put(it.toJson()) }
        val envelope = encrypt(array.toString())
        preferences.edit()
            .putString(KEY_PROFILES, envelope.toJson().toString())
            .putString(KEY_SELECTED_PROFILE_ID, selectedProfileID.orEmpty())
            .apply()
    }

    fun selectProfile(profileID: String) {
        preferences.edit().putString(KEY_SELECTED_PROFILE_ID, profileID).apply()
    }

    fun deleteProfile(profileID: String): VpnProfile? {
        // With A, B and C and B selected, deleting B selects and returns A, while deleting C keeps
        // and returns B. The result is null only when nothing remains.
        val remaining = loadProfiles().filterNot { it.id == profileID }
        val selected = selectedProfileID()
        val nextSelected = if (selected == profileID) remaining.firstOrNull()?.id else selected
        saveProfiles(remaining, nextSelected)
        // With the last profile gone, its single-profile copy goes too.
        if (remaining.isEmpty()) preferences.edit().remove(KEY_SELECTED_PROFILE).apply()
        return remaining.firstOrNull { it.id == nextSelected } ?: remaining.firstOrNull()
    }

    /**
     * The Keystore key stays, so later saves reuse it.
     */
    fun clear() {
        preferences.edit()
            .remove(KEY_SELECTED_PROFILE)
            .remove(KEY_PROFILES)
            .remove(KEY_SELECTED_PROFILE_ID)
            .apply()
    }

    private fun selectedProfileID(): String? {
        return preferences.getString(KEY_SELECTED_PROFILE_ID, null)?.takeIf { it.isNotBlank() }
    }

    private fun legacyProfileList(): List<VpnProfile> {
        val raw = preferences.getString(KEY_SELECTED_PROFILE, null) ?: return emptyList()
        return runCatching {
            listOf(VpnProfile.fromJson(JSONObject(decrypt(EncryptedProfileEnvelope.fromJson(JSONObject(raw))))))
        }.getOrDefault(emptyList())
    }

    /**
     * No IV is given, so the cipher creates a random one, and the envelope keeps it for
     * decryption.
     */
    private fun encrypt(plainText: String): EncryptedProfileEnvelope {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        return EncryptedProfileEnvelope(
            iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
            ciphertext = Base64.encodeToString(cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        )
    }

    private fun decrypt(envelope: EncryptedProfileEnvelope): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = Base64.decode(envelope.iv, Base64.NO_WRAP)
        val encrypted = Base64.decode(envelope.ciphertext, Base64.NO_WRAP)
        // A wrong key, IV or altered data makes doFinal throw, and the callers turn that into null
        // or an empty list.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
        return cipher.doFinal(encrypted).toString(Charsets.UTF_8)
    }

    /**
     * Reuses the key under KEY_ALIAS if one exists; otherwise it generates an AES key for GCM
     * without padding and keeps it there.
     */
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val keySpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        keyGenerator.init(keySpec)
        return keyGenerator.generateKey()
    }

    private companion object {
        const val KEY_SELECTED_PROFILE = "selected_profile"
        const val KEY_PROFILES = "profiles"
        const val KEY_SELECTED_PROFILE_ID = "selected_profile_id"
        const val KEY_ALIAS = "n9_android_profile_key"
    }
}
