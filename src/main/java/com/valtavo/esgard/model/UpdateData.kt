/*
 * Holds update details: version, app URL, optional flag and message; only type is reassignable.
 */
package com.valtavo.esgard.model

data class UpdateData(
    var type: String,
    val version : Int,
    val appUrl: String,
    val optionalUpdate: Boolean,
    val message: String
)
