package com.pellerel.android.control

/**
 * Plaintext temporary attachment bytes. This object should stay in memory only.
 *
 * @param name Original attachment filename.
 * @param mime Original MIME type.
 * @param data Plaintext attachment bytes.
 */
data class SupportAttachmentDraft(
    val name: String,
    val mime: String,
    val data: ByteArray,
)
