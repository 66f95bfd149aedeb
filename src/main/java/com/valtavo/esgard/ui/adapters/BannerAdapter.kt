/*
 * Shows a looping strip of banner images from a fixed list and reports the tapped banner's url
 * through onBannerClick. Binding and clicks both map the adapter position back into the list with
 * position modulo the list size, so both always agree on which banner a holder shows. Images load
 * either from the web through Glide or from an inline Base64 string that is decoded on the main
 * thread.
 */
package com.valtavo.esgard.ui.adapters

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.valtavo.esgard.R

class BannerAdapter(
    private val banners: List<BannerModel>,
    private val onBannerClick: (String) -> Unit
) : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {

    inner class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgBanner: ImageView = view.findViewById(R.id.imgBanner)

        init {
            view.setOnClickListener {
                // adapterPosition is NO_POSITION while the holder is being rebound or removed, and
                // a tap at that moment is ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION && banners.isNotEmpty()) {
                    // Maps the large virtual position back to a list index. For example, with 3
                    // banners, position 7 gives index 1.
                    val actualPosition = position % banners.size
                    onBannerClick(banners[actualPosition].url)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        if (banners.isEmpty()) return

        val actualPosition = position % banners.size
        val banner = banners[actualPosition]

        try {
            if (banner.imageStr.startsWith("http", ignoreCase = true)) {
                Glide.with(holder.itemView.context)
                    .load(banner.imageStr)
                    .into(holder.imgBanner)
            } else {
                // A web load still pending for this recycled holder would overwrite the bitmap.
                Glide.with(holder.itemView.context).clear(holder.imgBanner)
                // Strips a data URI prefix up to the first comma, and with no comma the whole
                // string is decoded. A malformed string makes decode throw, which the catch below
                // logs, and undecodable bytes give a null bitmap.
                val base64 = banner.imageStr.substringAfter(",")
                val decodedBytes = Base64.decode(base64, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                holder.imgBanner.setImageBitmap(bitmap)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // With more than one banner the list loops endlessly
    override fun getItemCount(): Int = if (banners.size <= 1) banners.size else Int.MAX_VALUE
}
