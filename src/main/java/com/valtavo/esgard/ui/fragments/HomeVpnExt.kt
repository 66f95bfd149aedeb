/*
 * Runs the home screen's connect flow as HomeFragment extensions: a click puts the UI in a
 * connecting state and starts real ping tests, then handlerLooper polls isAllConfigHasPing on
 * handler until every cached server has a stored test result or the poll limit is hit. Once
 * results are complete, findMinValueAndIndex splits the ping list into usable and timed-out
 * entries, processValidPings picks a server by remark category and connect mode, and connectRandom
 * stores it as SELECTED_SERVER and restarts the core. These steps share mainActivity.isConnecting,
 * mainActivity.pingListArray, handlerCounter, V2RayServiceManager.minPingNumber and several
 * FileManager keys. isRunning updates from the view model drive the final connected or
 * disconnected UI, and a server picker dialog lets the user switch manually using the same ping
 * list.
 */
package com.valtavo.esgard.ui.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtavo.esgard.AngApplication
import com.valtavo.esgard.R
import com.valtavo.esgard.service.V2RayServiceManager
import com.valtavo.esgard.ui.checkConfigApi
import com.valtavo.esgard.ui.restartV2Ray
import com.valtavo.esgard.ui.showConnectMessage
import com.valtavo.esgard.ui.showSecondAd
import com.valtavo.esgard.ui.dialogs.CustomDialogHelper
import com.valtavo.esgard.util.AppConfig
import com.valtavo.esgard.util.MessageUtil
import com.valtavo.esgard.util.MmkvManager
import com.valtavo.esgard.util.Utils
import com.valtavo.esgard.util.getter
import com.valtavo.esgard.utils.FileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Waits 100 ms, then checks one server by its cache index; an index past the end of serversCache
 * is skipped, and the label passed on is the remarks and the first vnext address joined by " - ".
 */
private suspend fun HomeFragment.checkConfigAt(idx: Int, urls: List<String>) {
    kotlinx.coroutines.delay(100)
    val srv = mainActivity?.mainViewModel?.serversCache?.getOrNull(idx) ?: return
    val remarks = srv.config.remarks
    val host = srv.config.outboundBean?.settings?.vnext?.get(0)?.address
    mainActivity?.checkConfigApi(urls, requireContext(), "$remarks - $host")
}

/**
 * Starts one async check per timed-out entry so they run concurrently; coroutineScope returns only
 * after awaitAll sees every check finish, and a failure in one propagates to the caller.
 */
private suspend fun HomeFragment.checkInvalidPings(invalidPings: List<Pair<Int, Int>>, urls: List<String>) {
    kotlinx.coroutines.coroutineScope {
        invalidPings.map { (idx, _) -> async { checkConfigAt(idx, urls) } }.awaitAll()
    }
}

fun HomeFragment.setupViewModel() {
    // Observing with viewLifecycleOwner stops updates once the fragment view is destroyed, so
    // connectObserve does not run against a destroyed view.
    mainActivity?.mainViewModel?.isRunning?.observe(viewLifecycleOwner) {
        connectObserve(it)
    }
    mainActivity?.mainViewModel?.startListenBroadcast()
}

/**
 * Called for each isRunning update; both branches clear isConnecting so the next click is not
 * treated as a cancel.
 */
fun HomeFragment.connectObserve(isRunning:Boolean) {
    if (isRunning) {
        // The real ping of the current server runs only while the view model still reports
        // running.
        if (mainActivity?.mainViewModel?.isRunning?.value == true) {
            mainActivity?.mainViewModel?.testCurrentServerRealPing()
        }
        mainActivity!!.isConnecting=false
        handleConnectionUI("connect")
    } else {
        mainActivity!!.isConnecting=false
        handleConnectionUI("disconnect")
    }

}

/**
 * The order of checks matters: an attempt in progress is cancelled first, then a pending second ad
 * consumes the click and clears its flag, and only after that does the click ask to disconnect or
 * start connecting.
 */
fun HomeFragment.handleConnectButtonClick() {
    if (mainActivity!!.isConnecting){
        cancelConnection()
        return
    }


    if(FileManager.getBoolean("isSecondAdLoaded", false)){
        mainActivity?.showSecondAd()
        FileManager.set("isSecondAdLoaded",false)
        return
    }
    if (mainActivity?.mainViewModel?.isRunning?.value == true) {
        disconnectDialog()
    }else{
        // A missing pref_mode counts as "VPN"; only that mode sets isShowConnectMessage, which
        // proceedForConnect reads to show the connect message once.
        val setting = mainActivity?.settingsStorage?.decodeString("pref_mode") ?: "VPN"
        if (setting == "VPN"){
             isShowConnectMessage = true
            connectUiChange()
        }else
            connectUiChange()

    }
}

    /**
     * Marks the attempt in progress before handlerLooper runs, because handlerLooper returns at
     * once when isConnecting is false.
     */
    fun HomeFragment.connectUiChange() {
        mainActivity!!.isConnecting=true
        handleConnectionUI("connecting")
        handlerLooper()
    }




fun HomeFragment.cancelConnection() {
    // Sends message 72 to the test service, then removes every pending callback on handler, which
    // ends the handlerLooper polling chain, and resets the poll counter so the next attempt starts
    // at zero.
    MessageUtil.sendMsg2TestService(mainActivity!!, 72, "")
    handler?.removeCallbacksAndMessages(null)
    handlerCounter = 0
    mainActivity!!.isConnecting=false
    Utils.stopVService(requireContext())
    mainActivity?.progressDialogConnect?.dismiss()
    handleConnectionUI("disconnect")
}


fun HomeFragment.disconnectDialog() {
    // Check if fragment is still attached and not detached
    if (!isAdded || isDetached) return
    val ctx = context ?: return
    val activityRef = activity ?: return
    // A finishing or destroyed activity cannot host the dialog, so the request is dropped without
    // showing anything.
    if (activityRef.isFinishing || activityRef.isDestroyed) return

    val msg = getString(R.string.disconnect_ask)
    val positive = getString(R.string.disconnect_ask_yes)
    val negative = getString(R.string.disconnect_ask_no)

    CustomDialogHelper.customDialog(
        msg, "",
        positive,
        negative,
        { _, dialog ->
            AngApplication.analytics.logEvent("vpn_disconnect_manual", null)
            // On confirm the service is stopped and the UI reset before MSG_MANUAL_STOP is sent
            // and the dialog closed; the negative button only dismisses.
            Utils.stopVService(mainActivity!!)
            handleConnectionUI("disconnect")
            MessageUtil.sendMsg2Service(requireContext(), AppConfig.MSG_MANUAL_STOP, "")
            dialog.dismiss()
        },
        { _, dialog -> dialog.dismiss() },
        ctx,
        true,
        false
    )
}

    /**
     * Polls once per HomeFragment.HANDLER_DELAY_MS until every server has a test result. The
     * post-increment compares the old counter value, so with a limit of 2 the checks see 0, 1,
     * then 2, and the third incomplete check gives up with the error dialog and a disconnected UI.
     * Clearing isConnecting elsewhere, as cancelConnection and connectObserve do, ends the chain
     * at the first guard.
     */
    fun HomeFragment.handlerLooper() {
        if(!mainActivity!!.isConnecting) return

        if (!isAllConfigHasPing()){
            if(handlerCounter++ >= HomeFragment.MAX_HANDLER_COUNTER){
                handlerCounter=0
                mainActivity!!.isConnecting=false
                binding.progressConnect.visibility=View.GONE
                showConnectionErrorDialog()
                mainActivity?.progressDialog?.dismiss()
                mainActivity?.progressDialogConnect?.dismiss()
                handleConnectionUI("disconnect")
                return
            }


            // Re-posts itself with a delay instead of blocking, so successive checks happen
            // HANDLER_DELAY_MS apart.
            handler?.postDelayed({
                handlerLooper()
            }, HomeFragment.HANDLER_DELAY_MS)
        }
        else
        {
            // Every server has a result here, and pingListArray was just rebuilt by the last
            // isAllConfigHasPing call, so findMinValueAndIndex works on complete data.
            mainActivity!!.isConnecting=false
            findMinValueAndIndex()
        }
    }



    /**
     * Rebuilds pingListArray from scratch in serversCache order, taking each server's stored
     * testDelayMillis (0 when no info is stored), and counts servers whose testDelayString is
     * non-empty and not the text "null". Returns true when that count equals the server count,
     * which also holds when serversCache is null and both counters stay 0.
     */
    fun HomeFragment.isAllConfigHasPing(): Boolean {
        mainActivity?.mainViewModel?.reloadServerList()
        mainActivity?.pingListArray?.clear()
        var totalConfigCount = 0
        var totalConfigPing = 0
        mainActivity?.mainViewModel?.serversCache?.let {
            totalConfigCount = it.size
            for (i in 0 until totalConfigCount) {
                val sa = MmkvManager.decodeServerAffiliationInfo(it[i].guid)
                // After the clear, inserting at i appends, so pingListArray index i matches
                // serversCache index i, which the selection steps and the server picker rely on.
                mainActivity?.pingListArray?.add(i, sa?.testDelayMillis?.toInt() ?: 0)
                if (!TextUtils.isEmpty(sa?.testDelayString) && sa?.testDelayString != "null") {
                    totalConfigPing++
                }
            }
            // Update connecting text with percentage
            val progress = if (totalConfigCount > 0) {
                (totalConfigPing.toFloat() / totalConfigCount * 100).toInt()
            } else {
                0
            }
            // Progress is the tested share rounded down, e.g. 3 of 4 servers gives 75% and 2 of 3
            // gives 66%; an empty cache shows 0%.
            binding.lblConnect.text = "${getString(R.string.connecting)} $progress%"
            mainActivity?.progressDialogConnect?.updateProgress(totalConfigPing, totalConfigCount)
        }
        return totalConfigPing == totalConfigCount
    }


    /**
     * Turns the complete ping list into a choice: -1 entries are timeouts, 0 comes from servers
     * with no stored info, and only values from 1 to the stored maxPing count as usable. With
     * [120, -1, 0, 900] and maxPing 800, valid is [(0,120)] and invalid is [(1,-1)], while indices
     * 2 and 3 are dropped.
     */
    fun HomeFragment.findMinValueAndIndex() {
        val currentServerType = FileManager.getString("server_type", "normal")
        Log.d(TAG, "Ping list: ${mainActivity?.pingListArray}")

        // Check if all pings are -1 (all timed out)
        val allTimedOut = mainActivity?.pingListArray?.all { it == -1 } ?: false
        // When every entry is -1 the flow ends at the error dialog; an empty list also counts as
        // all timed out, while a null list does not.
        if (allTimedOut) {
            showConnectionErrorDialog()
            return
        }

        val maxPing = FileManager.getInt("maxPing")
        val connectType = FileManager.getString("connectType", "random")

        val validPings = mainActivity?.pingListArray
            ?.withIndex()
            ?.map { it.index to it.value }
            ?.filter { it.second in 1..maxPing } ?: emptyList()

        val invalidPings = mainActivity?.pingListArray
            ?.withIndex()
            ?.map { it.index to it.value }
            ?.filter { it.second == -1 } ?: emptyList()

        // Timed-out configs are checked in the background whether or not a usable server is found.
        checkInvalidConfigs(invalidPings)

        if (validPings.isNotEmpty()) {
            processValidPings(validPings, currentServerType!!, connectType!!)
        } else {
            // With no usable ping only the progress dialogs are closed; isConnecting was already
            // cleared by handlerLooper.
            showNoConnectionAvailable()
        }
    }

    fun HomeFragment.checkInvalidConfigs(invalidPings: List<Pair<Int, Int>>) {
        // Does nothing unless the isCheckConfigs flag is stored as true.
        if (!FileManager.getBoolean("isCheckConfigs", false)) return

        // Three values produced by getter.v2ray are passed as the urls list for every check.
        val baseUrls = listOf(
            getter.v2ray("7h1NgXsR2ZXyQPFAdXGKTsgYGWUxVl+KKojs6y5xn7eaE5XKM+hToyeAeHd9A4dX",
                "tSm5gxqpiiloeyeHQK7fCeo0gn4xUEzdds0r3W0jiz7="),
            getter.v2ray("7h1NgXsR2ZXyQPFAdXGKTscTdpcP0yCQ0Kfy76N5782xfJJHLA0AnODfly6OW9zv",
                "tSm5gxqpiiloeyeHQK7fCeo0gn4xUEzdds0r3W0jiz7="),
            getter.v2ray("7h1NgXsR2ZXyQPFAdXGKTnL/bTgs//c4YijwHE7UHFLNgR6iu8ElW7ZtOwCLNChQ",
                "tSm5gxqpiiloeyeHQK7fCeo0gn4xUEzdds0r3W0jiz7=")
        )

        // The coroutine is tied to the fragment's lifecycleScope, runs the checks on the IO
        // dispatcher, and logs instead of crashing if any check throws.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    checkInvalidPings(invalidPings, baseUrls)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking invalid configs", e)
            }
        }
    }

    fun HomeFragment.processValidPings(
        validPings: List<Pair<Int, Int>>,
        activeServerType: String,
        connectType: String
    ) {
        // The category list comes from getPrioritizedPings, and the chosen pair is written to
        // V2RayServiceManager.minPingNumber before connectRandom, which reads it back.
        val categorizedPings = categorizePings(validPings)
        val (prioritizedPings, connectedServerType) = getPrioritizedPings(categorizedPings, activeServerType)
        // Only a tunnel pick copies the stored tunnelTimer value into timer.
        if(connectedServerType == "tunnel")
            FileManager.set("timer",FileManager.getInt("tunnelTimer"))

        val selectedServer = selectPing(prioritizedPings, connectType)
        V2RayServiceManager.minPingNumber = selectedServer
        connectRandom(connectedServerType)
    }

    /**
     * Groups usable pings by case-insensitive markers in the server remarks: P- for plus, V- for
     * vip, @- for public, T- for tunnel, and normal for remarks with none of them. A remark with
     * two markers, such as "T-P-Oslo", lands in both plus and tunnel, and a missing remark counts
     * as normal.
     */
    fun HomeFragment.categorizePings(validPings: List<Pair<Int, Int>>): Map<String, List<Pair<Int, Int>>> {
        fun getRemarks(pingPair: Pair<Int, Int>): String {
            return mainActivity?.mainViewModel?.serversCache?.get(pingPair.first)?.config?.remarks ?: ""
        }

        return mapOf(
            "normal" to validPings.filter {
                val remarks = getRemarks(it)
                !remarks.contains("P-", true) &&
                        !remarks.contains("V-", true) &&
                        !remarks.contains("@-", true)&&
                        !remarks.contains("T-", true)
            },
            "plus" to validPings.filter { getRemarks(it).contains("P-", true) },
            "vip" to validPings.filter { getRemarks(it).contains("V-", true) },
            "public" to validPings.filter { getRemarks(it).contains("@-", true) },
            "tunnel" to validPings.filter { getRemarks(it).contains("T-", true) }
        )
    }

    /**
     * Walks the fallback order for the active server type and returns the first non-empty category
     * with its name; an unknown type uses the normal order. For example, active "vip" with no vip
     * pings but some plus pings returns the plus list and "plus".
     */
    fun HomeFragment.getPrioritizedPings(
        categorizedPings: Map<String, List<Pair<Int, Int>>>,
        activeServerType: String
    ): Pair<List<Pair<Int, Int>>, String> {

        Log.d(TAG, activeServerType)

        // Define fallback priorities
        val priorityMap = mapOf(
            "plus" to listOf("plus", "normal", "vip", "public", "tunnel"),
            "vip" to listOf("vip", "plus", "normal", "public", "tunnel"),
            "normal" to listOf("normal", "plus", "vip", "public", "tunnel"),
            "public" to listOf("public", "normal", "plus", "vip", "tunnel"),
            "tunnel" to listOf("tunnel", "normal", "plus", "vip", "public")
        )

        val priorityOrder = priorityMap[activeServerType]
            ?: listOf("normal", "plus", "vip", "public", "tunnel") // default fallback

        for (type in priorityOrder) {
            val list = categorizedPings[type]
            if (!list.isNullOrEmpty()) {
                return list to type
            }
        }

        // If everything is empty, return all combined and "fallback"
        return categorizedPings.values.flatten() to "fallback"
    }


    /**
     * In "random" mode picks a random entry below preferredPing (default 4000), or a random entry
     * from all of them when none qualify; any other mode takes the lowest ping. With
     * [(2,300),(5,4500)] random mode can only return (2,300), and so does the lowest-ping mode.
     */
    fun HomeFragment.selectPing(pings: List<Pair<Int, Int>>, connectType: String): Pair<Int, Int> {
        return if (connectType == "random") {
            val maxPingThreshold = FileManager.getInt("preferredPing", 4000)
            val filteredPings = pings.filter { it.second < maxPingThreshold }
            filteredPings.takeIf { it.isNotEmpty() }?.random()
                ?: pings.random() // fallback to original if no filtered results
        } else {
            pings.minByOrNull { it.second } ?: pings.random()
        }
    }


    /**
     * Uses the same attachment guards as disconnectDialog, then clears isConnecting, closes the
     * progress dialog while ignoring any error from it, logs vpn_failed and resets the UI before
     * showing the error dialog.
     */
    fun HomeFragment.showConnectionErrorDialog() {
        // Check if fragment is still attached and not detached
        if (!isAdded || isDetached) return
        val ctx = context ?: return
        val activityRef = activity ?: return
        if (activityRef.isFinishing || activityRef.isDestroyed) return

        mainActivity!!.isConnecting = false
        // Safely dismiss the connection progress dialog
        val progress = mainActivity?.progressDialogConnect
        if (progress != null) {
            try {
                val dlg = progress.dialog
                if (dlg != null && dlg.isShowing) {
                    dlg.dismiss()
                }
            } catch (e: Exception) {

            }
        }
        AngApplication.analytics.logEvent("vpn_failed", null)
        handleConnectionUI("disconnect")

        // Must follow handleConnectionUI("disconnect"), which sets the not-connected text; this
        // overrides it with the try-again text in the failed color.
        binding.lblConnect.text = getString(R.string.try_again)
        binding.lblConnect.setTextColor(
            ContextCompat.getColor(
                mainActivity!!,
                R.color.text_failed_connect
            )
        )

        val title = getString(R.string.failed_to_connect)
        val message = getString(R.string.connection_error_try_again)
        val positive = getString(R.string.ok)
        val negative = getString(R.string.reload_servers)

        // The positive button only dismisses; the reload button dismisses and then restarts the
        // app.
        CustomDialogHelper.customDialog(
            title,
            message,
            positive,
            negative,
            { _, dialog -> dialog.dismiss() },
            { _, dialog ->
                dialog.dismiss()
                restartApp()
            },
            ctx,
            true
        )
    }


    /**
     * Relaunches the app's launch intent in a cleared new task with a restart extra, then finishes
     * the current activity.
     */
    fun HomeFragment.restartApp() {
        // Get the launch intent for the current app
        val packageManager = mainActivity!!.packageManager
        val intent = packageManager.getLaunchIntentForPackage(mainActivity!!.packageName)

        // Ensure the intent has the clear task flags to restart the app from a clean state
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

        intent?.putExtra("restart", true)

        // Start the activity again
        mainActivity!!.startActivity(intent)

        // Finish the current activity
        mainActivity!!.finish()
    }

    fun HomeFragment.showNoConnectionAvailable() {
        mainActivity?.progressDialog?.dismiss()
        mainActivity?.progressDialogConnect?.dismiss()
    }

    fun HomeFragment.connectRandom(configType: String) {

        // Connects only while the activity is resumed and a server has been chosen; otherwise the
        // UI falls back to disconnected.
        if (mainActivity?.resumed == true && V2RayServiceManager.minPingNumber != null) {
            val minIndex = V2RayServiceManager.minPingNumber!!.first
            // The chosen server's guid is stored as SELECTED_SERVER before restartV2Ray; its
            // remarks are then published to currentConfigName and saved as activeConfig, which
            // showConnectedState reads for its label.
            mainStorage.encode("SELECTED_SERVER", mainActivity!!.mainViewModel.serversCache[minIndex].guid)
            mainActivity!!.restartV2Ray()
            val config_name = mainActivity!!.mainViewModel.serversCache[minIndex].config.remarks
            mainActivity!!.currentConfigName.postValue(config_name)
            FileManager.set("activeConfig", config_name)

            val bundle =
                Bundle().apply {
                    putString("server", config_name)
                    putString("type", configType)
                }
            // The event name depends only on whether the stored banner value equals "mddd"; both
            // events carry the server name and the chosen category.
            if (FileManager.getString("banner") == "mddd") {
                AngApplication.analytics.logEvent("vpn_connected_modded", bundle)
            } else {
                AngApplication.analytics.logEvent("vpn_connected", bundle)
            }
            updateUI(config_name)
        } else {
            handleConnectionUI("disconnect")
        }
    }

    /**
     * The display name drops a trailing underscore plus exactly two letters and removes commas,
     * e.g. "Berlin_de" becomes "Berlin" while "Oslo_nor" stays unchanged.
     */
    @SuppressLint("SetTextI18n")
    fun HomeFragment.updateUI(config_name: String) {
        val displayName = config_name
            .replace(Regex("_[a-zA-Z]{2}$"), "") // removes _xx if it exists at the end
            .replace(",","")
        binding.lblName.text = displayName
    }

    /**
     * Any mode other than the three listed is ignored.
     */
    fun HomeFragment.handleConnectionUI(mode: String) {
        when (mode) {
            "connect" -> {
                showConnectedState()
            }
            "disconnect" -> {
                showDisconnectedState()
            }
            "connecting" -> {
                showConnectingState()
            }
        }
    }

    /**
     * When isSecondAdLoaded is set, only the timer labels are swapped and the connected styling,
     * name and buttons are skipped; banners are set up in both cases.
     */
    fun HomeFragment.showConnectedState() {

        val isSecondAdLoaded=FileManager.getBoolean("isSecondAdLoaded", false)
        setupBanners(true)

        if(!isSecondAdLoaded) {

            if (FileManager.getBoolean("isSplashAd", false)) {
                // Adds one to the stored lang value on each connected update while isSplashAd is
                // set.
                FileManager.set("lang", FileManager.getInt("lang") + 1)

            }
            binding.content.startRippleAnimation()
            binding.btnConnect.setShadowColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.colorGreen
                )
            )
            binding.lblConnect.text = getString(R.string.connected)
            binding.lblConnect.setTextColor(
                ContextCompat.getColor(
                    mainActivity!!,
                    R.color.text_connected
                )
            )
            binding.btnConnect.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.colorGreen
                )
            )
            // Reads back the activeConfig saved by connectRandom or changeServerManually and
            // cleans it the same way updateUI does.
            val configName: String = FileManager.getString("activeConfig", "")!!
            binding.lblName.visibility = View.VISIBLE

            val displayName = configName
                .replace(Regex("_[a-zA-Z]{2}$"), "") // removes _xx if it exists at the end
                .replace(",","")
            binding.lblName.text = displayName

            showEstablishConnectionDialog()

            // The extra-time and change-server buttons appear only when their stored flags are
            // true; showDisconnectedState hides both again.
            if (FileManager.getBoolean("isRewardedAd")) {
                binding.btnAddMoreTime.visibility = View.VISIBLE
            }

            if (FileManager.getBoolean("isChangeServer")) {
                binding.btnChangeServer.visibility = View.VISIBLE
            }

        }else{
            binding.lblTime.visibility=View.GONE
            binding.lblTimerFake.visibility=View.VISIBLE
        }
    }

    /**
     * Hides the view pager and shows the connecting dialog while handlerLooper polls for ping
     * results.
     */
    fun HomeFragment.showConnectingState() {
        binding.content.startRippleAnimation()
        mainActivity!!.binding.viewPager.visibility = View.INVISIBLE

        mainActivity!!.progressDialogConnect?.show(
            getString(R.string.connecting),
            true
        )

        // Start real ping tests, then run them once more shortly after
        mainActivity?.mainViewModel?.testAllRealPing()
        Handler(Looper.getMainLooper()).postDelayed({
            mainActivity?.mainViewModel?.testAllRealPing()
        }, 300)

        binding.progressConnect.visibility = View.VISIBLE
        binding.lblConnect.text = getString(R.string.connecting)
        binding.lblConnect.setTextColor(
            ContextCompat.getColor(
                mainActivity!!,
                R.color.text_color
            )
        )
        binding.btnConnect.setShadowColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.mainColor
            )
        )
        binding.btnChangeServer.visibility = View.GONE

    }

    /**
     * Resets everything showConnectedState and showConnectingState change: the timer goes back to
     * zero, ripple and progress stop, the button turns red, the name is cleared, and the
     * extra-time button is hidden, re-enabled and given its default text.
     */
    fun HomeFragment.showDisconnectedState() {
        mainActivity!!.binding.viewPager.visibility = View.VISIBLE
        setupBanners(false)
        binding.lblTime.visibility=View.VISIBLE
        binding.lblTimerFake.visibility=View.GONE
        binding.lblTime.text=getString(R.string.zero_timer)
        binding.content.stopRippleAnimation()
        binding.progressConnect.visibility = View.GONE
        binding.btnConnect.setShadowColor(ContextCompat.getColor(requireContext(), R.color.colorRed))
        binding.lblName.text = ""
        binding.lblConnect.text = getString(R.string.not_connected)
        binding.lblConnect.setTextColor(
            ContextCompat.getColor(
                mainActivity!!,
                R.color.text_color
            )
        )
        binding.btnConnect.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorRed
            )
        )
        binding.btnAddMoreTime.visibility = View.GONE
        binding.lblName.visibility = View.GONE
        mainActivity!!.progressDialogConnect?.dismiss()
        binding.btnAddMoreTime.isEnabled = true
        binding.btnAddMoreTime.text = getString(R.string.add_more_time)
        binding.btnChangeServer.visibility = View.GONE

    }

    /**
     * Runs on the view lifecycle scope, so the coroutine is cancelled during the one-second delay
     * if the fragment view is destroyed.
     */
    fun HomeFragment.proceedForConnect(){

         // Start the connection check job
        viewLifecycleOwner.lifecycleScope.launch {
            // MSG_SET_TIMER is sent now and again after one second; the second send only happens if
            // the fragment and activity are still usable.
            context?.let { MessageUtil.sendMsg2Service(it, AppConfig.MSG_SET_TIMER,"") }

        // Short delay before confirming
            delay(1000)

        // Stop if the fragment or activity is no longer usable
            if (!isAdded || isDetached || context == null) return@launch
            // mainActivity is captured once after the delay, and all remaining steps use that
            // reference.
            val activityRef = mainActivity ?: return@launch
            if (activityRef.isFinishing || activityRef.isDestroyed) return@launch

            context?.let { MessageUtil.sendMsg2Service(it, AppConfig.MSG_SET_TIMER,"") }

        // Show connect animation/message
            if (isShowConnectMessage) {
                // Shows the connect message at most once per request, because the flag set in
                // handleConnectButtonClick or changeServerManually is cleared here.
                activityRef.showConnectMessage()
                isShowConnectMessage=false
            }
            // Hides the progress indicator and dialog and brings the view pager back, undoing
            // showConnectingState.
            binding.progressConnect.visibility=View.GONE
            activityRef.progressDialogConnect?.dismiss()
            activityRef.binding.viewPager.visibility = View.VISIBLE

        }

}
/**
 * Splits a remark into a lowercase country code and a name when it ends in an underscore followed
 * by 2 or 3 letters; the greedy name group makes the last underscore the split point. "Paris_FR"
 * gives ("fr", "Paris"), "New_York_usa" gives ("usa", "New_York"), and "Tokyo" gives (null,
 * "Tokyo").
 */
private fun extractCountryCodeAndName(input: String): Pair<String?, String> {
    val trimmed = input.trim()

    // Regex: capture everything up to the last underscore, then match a 2-3 letter code at the end
    val regex = Regex("^(.*)_([a-zA-Z]{2,3})$")
    val match = regex.find(trimmed)

    return if (match != null) {
        val namePart = match.groupValues[1].trim()
        val countryCode = match.groupValues[2].lowercase()
        Pair(countryCode, namePart)
    } else {
        Pair(null, trimmed)
    }
}

    /**
     * Builds a manual server picker from the cached servers and the last ping list; both lists
     * must have the same length so that index i refers to the same server in each.
     */
    fun HomeFragment.showServerSelectionDialog() {
        if (!isAdded || isDetached) return
        val ctx = context ?: return

        val cache = mainActivity?.mainViewModel?.serversCache ?: return
        val pings = mainActivity?.pingListArray ?: return

        if (cache.size != pings.size) {
            Toast.makeText(ctx, "Server list syncing...", Toast.LENGTH_SHORT).show()
            return
        }

        val items = mutableListOf<ServerUiModel>()
        var hasCountryCodes = false

        for (i in 0 until cache.size) {
            val ping = pings[i]
            // Only servers with a positive ping are listed, and each ServerUiModel keeps the cache
            // index used for the later switch.
            if (ping > 0) {
                val rawName = cache[i].config.remarks ?: "Unknown"
                val (code, name) = extractCountryCodeAndName(rawName)
                // Flags are shown on every row once any one remark carries a country code; rows
                // without one get the fallback image.
                if (code != null) {
                    hasCountryCodes = true
                }
                items.add(
                    ServerUiModel(
                        i,
                        name,
                        ping,
                        code
                    )
                )
            }
        }

        if (items.isEmpty()) {
            Toast.makeText(ctx, "No servers with valid ping available", Toast.LENGTH_SHORT).show()
            return
        }

        // Handle duplicate names
        val displayItems = mutableListOf<ServerUiModel>()
        // Duplicate names get numbered suffixes in cache order, e.g. two "Paris" rows become
        // "Paris 1" and "Paris 2"; groupBy keeps first-appearance order.
        val nameGroups = items.groupBy { it.name }

        nameGroups.forEach { (name, serverList) ->
            if (serverList.size > 1) {
                serverList.forEachIndexed { index, server ->
                    displayItems.add(server.copy(name = "$name ${index + 1}"))
                }
            } else {
                displayItems.addAll(serverList)
            }
        }

        // Sort
        if (displayItems.size > 1) {
            // Sorting by ascending ping happens after numbering, so "Paris 2" can appear above
            // "Paris 1".
            displayItems.sortBy { it.ping }
        }

        val act = activity
        if (act == null || act.isFinishing || act.isDestroyed) return

        val dialog = AlertDialog.Builder(ctx)
            .let {
                val view = LayoutInflater.from(ctx)
                    .inflate(R.layout.dialog_server_list, null)

                it.setView(view)
                val dlg = it.create()

                val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerServers)
                recyclerView.layoutManager = LinearLayoutManager(ctx)

                // Picking a row closes the dialog and switches servers by that row's cache index.
                recyclerView.adapter = ServerAdapter(
                    displayItems,
                    hasCountryCodes,
                    { server ->
                        dlg.dismiss()
                        changeServerManually(server.index)
                    }
                )

                view.findViewById<TextView>(R.id.btnClose)
                    .setOnClickListener { dlg.dismiss() }

                dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dlg.show()
                CustomDialogHelper.trackDialog(dlg)

                // The width is 90% of the screen, e.g. 972 px on a 1080 px display, and the height
                // wraps the list.
                dlg.window?.setLayout(
                    (resources.displayMetrics.widthPixels * 0.9).toInt(),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                // Auto-dismiss when the fragment view is destroyed
                viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        if (dlg.isShowing) dlg.dismiss()
                    }
                })

                dlg
            }
    }


/**
 * Ignores a missing cache and out-of-range indices, then stores the guid as SELECTED_SERVER, sets
 * isShowConnectMessage and restarts; the name handling mirrors connectRandom but without ping
 * selection or analytics.
 */
fun HomeFragment.changeServerManually(index: Int) {
    val cache = mainActivity?.mainViewModel?.serversCache
    if (cache == null || index < 0 || index >= cache.size) return

    val guid = cache[index].guid

    mainStorage.encode("SELECTED_SERVER", guid)
    isShowConnectMessage=true

    mainActivity!!.restartV2Ray()

    val name = cache[index].config.remarks
    mainActivity!!.currentConfigName.postValue(name)
    FileManager.set("activeConfig", name)

    updateUI(name ?: "")
    Toast.makeText(context, "Switched to $name", Toast.LENGTH_SHORT).show()
}
