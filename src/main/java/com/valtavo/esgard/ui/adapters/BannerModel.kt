/*
 * Holds one banner's click target url and its image, which is either a web address or a Base64
 * string.
 */
package com.valtavo.esgard.ui.adapters

data class BannerModel(val url: String, val imageStr: String)
