package com.valtavo.esgard.dto

/** A server's last delay test: 0 until tested, -1 when the test failed. */
data class ServerAffiliationInfo(var testDelayMillis: Long = 0L) {
    /** Empty until the server was tested. */
    val testDelayString: String get() = if (testDelayMillis == 0L) "" else "${testDelayMillis}ms"
}
