/*
 * Encodes the node choice (automatic, primary, or one node by id) as a stored string like
 * "node:abc" and parses it back.
 */
package com.pellerel.android.model

sealed class NodeSelection {
    data object Auto : NodeSelection()
    data object Primary : NodeSelection()
    data class Node(val id: String) : NodeSelection()

    val storageValue: String
        get() = when (this) {
            Auto -> "auto"
            Primary -> "primary"
            is Node -> "node:$id"
        }

    companion object {
        /**
         * Input is trimmed; null, unknown text or a bare "node:" yield Auto, while " node:ab "
         * yields Node("ab").
         */
        fun fromStorage(value: String?): NodeSelection {
            return when {
                value?.trim() == "primary" -> Primary
                value?.trim()?.startsWith("node:") == true && value.trim().length > 5 ->
                    Node(value.trim().removePrefix("node:"))
                else -> Auto
            }
        }
    }
}
