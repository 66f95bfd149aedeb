/*
 * Immutable value grouping one response's config text, messages, settings, stop time and nullable
 * referral counts.
 */
package com.valtavo.esgard.model

data class ApiResponse(
    val config: String,
    val personalMessage: String,
    val supportUrl: String,
    val stopTime: Int,
    val settings: Settings,
    val referralId: Long?,
    val referrer: Long?,
    val totalReferrals: Int?,
    val activeReferrals: Int?
)
