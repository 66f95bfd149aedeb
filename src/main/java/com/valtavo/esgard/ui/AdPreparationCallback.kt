package com.valtavo.esgard.ui

/**
 * Result of one step of the splash ad preparation.
 */
interface AdPreparationCallback {
    fun onSuccess()
    fun onFailure(error: String? = null)
}
