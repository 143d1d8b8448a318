/*
 * Holds a frame's integer type together with its raw payload bytes.
 */
package com.pellerel.android.vpn

data class N9Frame(val type: Int, val payload: ByteArray)
