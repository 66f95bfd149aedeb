package com.valtavo.esgard.ui.fragments

/** Server item model for RecyclerView display (simple server list). */
data class ServerUiModel(
    val index: Int,
    val name: String,
    val ping: Int,
    val countryCode: String?
)
