/*
 * Groups five non-null config strings, including ad variants, as one value.
 */
package com.valtavo.esgard.model

data class ConfigResponse(
    val config: String,
    val customConfig: String,
    val adsNormalConfig : String,
    val adsCustomConfig : String,
    val adsConfig: String
)
