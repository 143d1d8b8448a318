/*
 * Holds a Base64 IV and ciphertext and converts them to and from a two-field JSON object; fromJson
 * throws if either field is missing.
 */
package com.pellerel.android.storage

import org.json.JSONObject

data class EncryptedProfileEnvelope(
    val iv: String,
    val ciphertext: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("iv", iv)
        .put("ciphertext", ciphertext)

    companion object {
        fun fromJson(json: JSONObject): EncryptedProfileEnvelope = EncryptedProfileEnvelope(
            iv = json.getString("iv"),
            ciphertext = json.getString("ciphertext")
        )
    }
}
