/*
 * Pairs a host string with a port number as a value type.
 */
package com.pellerel.android.vpn

data class Endpoint(val host: String, val port: Int)
