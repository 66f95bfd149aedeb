package com.valtavo.esgard.util

import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.valtavo.esgard.dto.EConfigType
import com.valtavo.esgard.dto.OutSettings
import com.valtavo.esgard.dto.OutboundBean
import com.valtavo.esgard.dto.ServerConfig
import com.valtavo.esgard.dto.UserBean
import com.valtavo.esgard.dto.VnextBean
import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

object AngConfigManager {
    /**
     * Stores each vmess:// or vless:// share link of [server] (one a line, or the whole text in
     * base64) as a server of [subid]; other lines are skipped. Returns how many were added.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Int {
        if (server.isNullOrBlank()) return 0
        // Clearing happens before parsing, so a non-append import that adds nothing still leaves
        // the store empty.
        if (!append) MmkvManager.removeAllServer()
        val count = importLines(server, subid)
        // A body that is one base64 blob imports 0 lines on the first pass and is then decoded. If
        // decoding fails, the result is 0.
        return if (count > 0) count else importLines(decodeBase64(server) ?: return 0, subid)
    }

    private fun importLines(text: String, subid: String) = text.lines().count { line ->
        val config = try { parseLink(line.trim()) } catch (e: Exception) { null }
        config?.let { it.subscriptionId = subid; MmkvManager.encodeServerConfig("", it) } != null
    }

    private fun parseLink(link: String): ServerConfig? = when {
        link.startsWith("vmess://") -> {
            // The !! turns an undecodable payload into an exception, which counts as a skipped
            // line.
            val j = JSONObject(decodeBase64(link.removePrefix("vmess://"))!!)
            val user = UserBean(j.getString("id"), j.optString("aid").toIntOrNull() ?: 0, j.optString("scy").ifEmpty { "auto" })
            val stream = stream(j.optString("net"), j.optString("tls"), j.optString("host"), j.optString("path"), j.optString("sni"), j.optString("fp"), j.optString("alpn"), "", "")
            ServerConfig(EConfigType.VMESS, remarks = j.optString("ps"), outboundBean = outbound("vmess", j.getString("add"), j.getString("port").toInt(), user, stream))
        }
        link.startsWith("vless://") -> {
            val uri = URI(link.substringBefore('#'))
            // withDefault makes getValue return an empty string for absent keys, while plain []
            // lookups still return null so their own fallbacks apply.
            val q = (uri.rawQuery ?: "").split('&').filter { '=' in it }.associate { it.substringBefore('=') to decode(it.substringAfter('=')) }.withDefault { "" }
            val user = UserBean(uri.userInfo, encryption = q["encryption"] ?: "none", flow = q["flow"])
            val stream = stream(q.getValue("type"), q.getValue("security"), q.getValue("host"), q["path"] ?: q.getValue("serviceName"), q.getValue("sni"), q.getValue("fp"), q.getValue("alpn"), q.getValue("pbk"), q.getValue("sid"))
            // Brackets are stripped from an IPv6 host. A link without a port gives -1, which
            // outbound rejects.
            ServerConfig(EConfigType.VLESS, remarks = decode(link.substringAfter('#', "")), outboundBean = outbound("vless", uri.host.trim('[', ']'), uri.port, user, stream))
        }
        else -> null
    }

    private fun outbound(protocol: String, address: String, port: Int, user: UserBean, stream: JsonObject): OutboundBean {
        require(address.isNotEmpty() && port in 1..65535)
        return OutboundBean(protocol, OutSettings(listOf(VnextBean(address, port, listOf(user)))), stream)
    }

    private fun stream(net: String, security: String, host: String, path: String, sni: String, fp: String, alpn: String, pbk: String, sid: String): JsonObject {
        // obj drops empty values, so an empty security is left out of the JSON.
        val s = obj("network" to net.ifEmpty { "tcp" }, "security" to security)
        when (net) {
            "ws", "httpupgrade", "xhttp" -> s.add("${net}Settings", obj("path" to path, "host" to host))
            "grpc" -> s.add("grpcSettings", obj("serviceName" to path))
        }
        when (security) {
            "tls" -> s.add("tlsSettings", obj("serverName" to sni.ifEmpty { host }, "fingerprint" to fp).apply {
                if (alpn.isNotEmpty()) add("alpn", JsonArray().apply { alpn.split(',').forEach { add(it.trim()) } })
            })
            "reality" -> s.add("realitySettings", obj("serverName" to sni, "fingerprint" to fp, "publicKey" to pbk, "shortId" to sid))
        }
        return s
    }

    private fun obj(vararg p: Pair<String, String>) = JsonObject().apply { p.filter { it.second.isNotEmpty() }.forEach { addProperty(it.first, it.second) } }

    /**
     * Plus signs are escaped first, so URLDecoder keeps them instead of turning them into spaces.
     */
    private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    private fun decodeBase64(s: String): String? = try {
        // Whitespace is removed and the URL-safe - and _ become + and / before decoding.
        String(Base64.decode(s.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/'), Base64.DEFAULT))
    } catch (e: IllegalArgumentException) { null }
}
