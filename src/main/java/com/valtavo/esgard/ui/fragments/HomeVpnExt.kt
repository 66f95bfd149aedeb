package com.valtavo.esgard.ui.fragments

import com.valtavo.esgard.ui.checkConfigApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun HomeFragment.checkConfigAt(idx: Int, urls: List<String>) {
    kotlinx.coroutines.delay(100)
    // An index outside serversCache, or no activity or view model, skips this entry silently.
    val srv = mainActivity?.mainViewModel?.serversCache?.getOrNull(idx) ?: return
    val remarks = srv.config.remarks
    val host = srv.config.outboundBean?.settings?.vnext?.get(0)?.address
    mainActivity?.checkConfigApi(urls, requireContext(), "$remarks - $host")
}

private suspend fun HomeFragment.checkInvalidPings(invalidPings: List<Pair<Int, Int>>, urls: List<String>) {
    kotlinx.coroutines.coroutineScope {
        // Checks run concurrently; returns once all have finished.
        invalidPings.map { (idx, _) -> async { checkConfigAt(idx, urls) } }.awaitAll()
    }
}
