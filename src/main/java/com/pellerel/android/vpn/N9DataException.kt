/*
 * Exception whose message reports failures raised by the native QUIC bridge.
 */
package com.pellerel.android.vpn

class N9DataException(message: String) : Exception(message)
