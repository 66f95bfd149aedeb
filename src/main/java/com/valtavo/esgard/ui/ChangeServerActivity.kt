/*
 * Shows a list dialog of stored servers that have a positive measured delay, and switches to the
 * one the user taps by restarting the VPN service. onCreate starts the view model's broadcast
 * listener and tracks the live timer value while the connection runs, then builds the dialog.
 * Servers whose cleaned names collide get numbered suffixes, and the list is sorted by delay.
 * Picking a row saves the choice, adjusts the stored timer, stops the service, restarts it after
 * 500 ms and sends a timer message after 2000 ms. Any dismissal of the dialog finishes the
 * activity.
 */
package com.valtavo.esgard.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import com.valtavo.esgard.R
import com.valtavo.esgard.service.V2RayServiceManager
import com.valtavo.esgard.util.AppConfig
import com.valtavo.esgard.util.MessageUtil
import com.valtavo.esgard.util.MmkvManager
import com.valtavo.esgard.util.Utils
import com.valtavo.esgard.utils.FileManager
import com.valtavo.esgard.viewmodel.MainViewModel

class ChangeServerActivity : AppCompatActivity() {

    private val mainViewModel: MainViewModel by viewModels()
    /**
     * Holds the latest timerResultAction value, updated only while isRunning is true. It stays 0
     * otherwise, and then changeServer skips the timer adjustment.
     */
    private var currentLiveTimer = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mainViewModel.startListenBroadcast()

        mainViewModel.timerResultAction.observe(this) {
            if (mainViewModel.isRunning.value == true) currentLiveTimer = it
        }

        showServerDialog()
    }

    /**
     * rawName keeps the stored remarks for FileManager. cleanName is the display text, with any
     * trailing code removed and possibly a number added.
     */
    data class DialogServerUiModel(val guid: String, val rawName: String, val cleanName: String, val ping: Int, val countryCode: String?)

    private fun showServerDialog() {
        val guids = MmkvManager.decodeServerList()
        if (guids.isNullOrEmpty()) {
            Toast.makeText(this, "No servers available", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val validServers = ArrayList<DialogServerUiModel>()
        var hasAnyFlags = false

        for (guid in guids) {
            val profile = MmkvManager.decodeServerConfig(guid) ?: continue
            val affInfo = MmkvManager.decodeServerAffiliationInfo(guid)

            // A missing or non-positive delay counts as untested, and the server is left out of
            // the list.
            val ping = affInfo?.testDelayMillis?.toInt() ?: 0
            if (ping <= 0) continue

            val rawName = profile.remarks ?: "Unknown"
            val (countryCode, cleanName) = extractCountryCodeAndName(rawName)
            // If any server has a code, the flag column is shown for every row, and rows without a
            // code get the fallback drawable.
            if (countryCode != null) hasAnyFlags = true

            validServers.add(DialogServerUiModel(guid, rawName, cleanName, ping, countryCode))
        }

        if (validServers.isEmpty()) {
            Toast.makeText(this, "No servers with valid ping", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val finalServers = ArrayList<DialogServerUiModel>()
        /**
         * groupBy keeps the order of first appearance. For example, "Berlin_de" and "Berlin_at"
         * both clean to "Berlin" and become "Berlin 1" and "Berlin 2" in stored order.
         */
        val grouped = validServers.groupBy { it.cleanName }

        for ((baseName, group) in grouped) {
            if (group.size > 1) {
                group.forEachIndexed { index, server ->
                    finalServers.add(server.copy(cleanName = "$baseName ${index + 1}"))
                }
            } else {
                finalServers.add(group.first())
            }
        }
        /**
         * sortBy is stable, so servers with equal delay keep their grouping order.
         */
        if (finalServers.size > 1) finalServers.sortBy { it.ping }

        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_server_list, null)
        builder.setView(view)

        val dialog = builder.create()
        /**
         * Covers the close button, back, an outside tap and a row pick, so the activity never
         * remains without its dialog.
         */
        dialog.setOnDismissListener { finish() }

        val rv = view.findViewById<RecyclerView>(R.id.recyclerServers)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = DialogServerAdapter(finalServers, hasAnyFlags) { selectedServer ->
            dialog.dismiss()
            changeServer(selectedServer)
        }

        view.findViewById<TextView>(R.id.btnClose).setOnClickListener { dialog.dismiss() }

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        /**
         * The width is set after show() and is 90% of the screen, so 1080 px gives 972 px.
         */
        val screenWidth = resources.displayMetrics.widthPixels
        val dialogWidth = (screenWidth * 0.9).toInt()
        dialog.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun changeServer(server: DialogServerUiModel) {
        // The guid is written to the multi-process "MAIN" store so that the service process can
        // read the selection.
        MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).encode("SELECTED_SERVER", server.guid)
        FileManager.set("activeConfig", server.rawName)

        // This runs only with a positive live value. With isHideTimer (default true) the live
        // value is subtracted: a stored 3600 and a live 600 give 3000. Otherwise the live value
        // replaces the stored one.
        if (currentLiveTimer > 0) {
            if (FileManager.getBoolean("isHideTimer", true)) {
                FileManager.set("timer", FileManager.getInt("timer") - currentLiveTimer)
            } else {
                FileManager.set("timer", currentLiveTimer)
            }
        }

        // The start is posted 500 ms after the stop and the timer message 2000 ms after it. Both
        // run after finish(), using this activity as context.
        Utils.stopVService(this)
        Handler(Looper.getMainLooper()).postDelayed({ V2RayServiceManager.startV2Ray(this, "main") }, 500)
        Handler(Looper.getMainLooper()).postDelayed({ MessageUtil.sendMsg2Service(this, AppConfig.MSG_SET_TIMER, "") }, 2000)

        Toast.makeText(this, "Switched to ${server.cleanName}", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * The greedy first group splits at the last underscore. "Paris Fast_FR" gives ("fr", "Paris
     * Fast"), "a_b_us" gives ("us", "a_b"), and "Tokyo" or "A_B1" give a null code with the
     * trimmed input.
     */
    private fun extractCountryCodeAndName(input: String): Pair<String?, String> {
        val clean = input.trim()
        val regex = Regex("^(.*)_([a-zA-Z]{2,3})$")
        val match = regex.find(clean)
        return if (match != null) {
            val countryCode = match.groupValues[2].lowercase()
            val cleanName = match.groupValues[1].trim() // Group 1 is the clean name
            Pair(countryCode, cleanName)
        } else {
            // Return null for countryCode if no pattern matches
            Pair(null, clean)
        }
    }

    /**
     * Binds each model to a row and passes the tapped model to onItemClick.
     */
    class DialogServerAdapter(
        private val items: List<DialogServerUiModel>,
        private val showFlags: Boolean,
        private val onItemClick: (DialogServerUiModel) -> Unit
    ) : RecyclerView.Adapter<DialogServerAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivFlag: ImageView = itemView.findViewById(R.id.ivFlag)
            val tvName: TextView = itemView.findViewById(R.id.tvServerName)
            val tvPing: TextView = itemView.findViewById(R.id.tvPing)
            val root: View = itemView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_server_row, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            // Commas are removed only in the displayed text. The model's cleanName keeps them.
            holder.tvName.text = item.cleanName.replace(",", "")
            holder.tvPing.text = "${item.ping} ms"

            if (showFlags) {
                holder.ivFlag.visibility = View.VISIBLE
                val context = holder.root.context
                val resId = if (item.countryCode != null) {
                    // Looks up a drawable named after the lowercase code. A result of 0 means no
                    // such drawable exists, and R.drawable.xx is used instead.
                    context.resources.getIdentifier(item.countryCode, "drawable", context.packageName)
                } else {
                    0
                }
                holder.ivFlag.setImageResource(if (resId != 0) resId else R.drawable.xx)
            } else {
                holder.ivFlag.visibility = View.GONE
            }

            // A delay below 650 ms shows green, 650 to 1099 ms shows amber and 1100 ms or more
            // shows red. For example, 700 ms is amber.
            if (item.ping < 650) {
                holder.tvPing.setTextColor(Color.parseColor("#4CAF50"))
            } else if (item.ping < 1100) {
                holder.tvPing.setTextColor(Color.parseColor("#FFC107"))
            } else {
                holder.tvPing.setTextColor(Color.parseColor("#F44336"))
            }

            // The listener is set again on every bind, so a recycled holder reports its current
            // item.
            holder.root.setOnClickListener { onItemClick(item) }
        }

        override fun getItemCount() = items.size
    }
}
