package com.pellerel.android.control

import android.os.Build

/**
 * The device model that is sent to the server, such as "Google Pixel 8".
 */
object DeviceModel {
    fun current(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}
