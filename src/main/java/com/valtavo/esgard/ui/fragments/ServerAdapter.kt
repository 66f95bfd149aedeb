/*
 * Fills the server picker's rows: each bound row shows the name without commas, the ping in ms
 * colored by speed, and an optional flag, and a tap reports that row's model to onItemClick.
 */
package com.valtavo.esgard.ui.fragments

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtavo.esgard.R

/**
 * Adapter for list of servers (simple flat list).
 */
class ServerAdapter(
    private val items: List<ServerUiModel>,
    private val showFlags: Boolean,
    private val onItemClick: (ServerUiModel) -> Unit
) : RecyclerView.Adapter<ServerAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivFlag: ImageView = view.findViewById(R.id.ivFlag)
        val tvName: TextView = view.findViewById(R.id.tvServerName)
        val tvPing: TextView = view.findViewById(R.id.tvPing)
        val root: View = view
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_server_row, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvName.text = item.name.replace(",", "")
        holder.tvPing.text = "${item.ping} ms"

        // Show or hide the country flag
        if (showFlags) {
            holder.ivFlag.visibility = View.VISIBLE
            val context = holder.root.context
            // getIdentifier looks up a drawable whose name is exactly the country code, such as
            // "fr"; it returns 0 when none exists, and that case or a null code selects the xx
            // fallback.
            val resId = if (item.countryCode != null) {
                context.resources.getIdentifier(
                    item.countryCode,
                    "drawable",
                    context.packageName
                )
            } else 0

            if (resId != 0) {
                holder.ivFlag.setImageResource(resId)
            } else {
                holder.ivFlag.setImageResource(R.drawable.xx)
            }
        } else {
            holder.ivFlag.visibility = View.GONE
        }

        // Simple ping color coding
        val pingColor = when {
            // Under 650 ms is green, 650 to 1099 ms is amber, and 1100 ms or more is red; for
            // example, 900 ms shows amber.
            item.ping < 650 -> Color.parseColor("#4CAF50")
            item.ping < 1100 -> Color.parseColor("#FFC107")
            else -> Color.parseColor("#F44336")
        }
        holder.tvPing.setTextColor(pingColor)

        // Each bind replaces the listener, so a recycled row reports the item it currently shows.
        holder.root.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
