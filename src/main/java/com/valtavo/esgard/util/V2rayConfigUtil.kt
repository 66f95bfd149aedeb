/*
 * Builds the JSON config the core runs for one stored server, taking the server from MmkvManager
 * and every option from the "SETTING" store. getV2rayConfig assembles inbounds, outbounds, routing
 * rules and DNS into one root object, tied together by tags: rules and the fragment dialer point
 * at outbound tags such as "proxy", "direct", "block", "fragment" and "dns-out". Any exception
 * along the way becomes a Result with status false and the exception's message, whether from a
 * missing server or a port that is not a number.
 */
package com.valtavo.esgard.util

import android.content.Context
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.valtavo.esgard.dto.EConfigType
import org.json.JSONArray
import org.json.JSONObject

object V2rayConfigUtil {
    /** The "SETTING" store that MainActivity.settingsInit fills from the API's globalSettings. */
    val settingsStorage: MMKV? get() = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)

    data class Result(val status: Boolean, val content: String)

    /**
     * The core config of the stored server [guid], built from the settings of [settingsStorage]. A
     * custom server's config is used as it is. status is false when there is no such server or a
     * setting cannot be read.
     */
    fun getV2rayConfig(context: Context, guid: String): Result = try {
        // A guid with no stored config fails here with a null-pointer exception, which the outer
        // catch turns into status false.
        val config = MmkvManager.decodeServerConfig(guid)!!
        if (config.configType == EConfigType.CUSTOM) Result(true, config.fullConfig!!) else {
            val s = settingsStorage!!
            // settingsInit stores a setting missing from the API as "" (or 0), so those take the default.
            fun str(k: String, d: String) = s.decodeString(k, "")!!.ifBlank { d }
            // A stored 0 reads as the default, so pref_mux_concurrency 0 gives 8.
            fun int(k: String, d: Int) = s.decodeInt(k, 0).takeIf { it != 0 } ?: d
            fun bool(k: String) = s.decodeBool(k, false)
            // Splits on commas and newlines and drops blanks, so "a, b\n\nc" gives [a, b, c].
            fun list(k: String) = str(k, "").split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }
            fun obj(vararg p: Pair<String, Any>) = JSONObject(p.toMap())
            val ipv6 = bool("pref_prefer_ipv6")
            val vpn = str("pref_mode", "VPN") == "VPN"
            // Fake DNS applies only in VPN mode, even when its setting is on; when it applies it
            // also adds "fakedns" to sniffing, to the DNS servers and to the root.
            val fakeDns = vpn && bool("pref_fake_dns_enabled")
            val listen = if (bool("pref_proxy_sharing_enabled")) "0.0.0.0" else "127.0.0.1"
            val sniffing = obj("enabled" to bool("pref_sniffing_enabled"), "routeOnly" to bool("pref_route_only_enabled"),
                "destOverride" to JSONArray(listOf("http", "tls") + if (fakeDns) listOf("fakedns") else listOf()))
            // A port setting that is not a number makes toInt throw, which fails the whole build.
            val inbounds = JSONArray()
                .put(obj("tag" to "socks", "port" to str("pref_socks_port", "10808").toInt(), "listen" to listen, "protocol" to "socks",
                    "settings" to obj("auth" to "noauth", "udp" to true), "sniffing" to sniffing))
                .put(obj("tag" to "http", "port" to str("pref_http_port", "10809").toInt(), "listen" to listen, "protocol" to "http"))

            val outbound = config.outboundBean!!
            // The outbound is copied through Gson into a new JSONObject, so the edits below change
            // only this config and not the stored server.
            val proxy = JSONObject(Gson().toJson(outbound)).put("tag", "proxy")
            // Attached when absent, so the fragment sockopt below always has a streamSettings to
            // go in.
            val stream = proxy.optJSONObject("streamSettings") ?: JSONObject().also { proxy.put("streamSettings", it) }
            if (bool("pref_allow_insecure")) stream.optJSONObject("tlsSettings")?.put("allowInsecure", true)
            // Mux is added only when the first vnext user has no flow; an outbound with no vnext
            // at all also passes, because the null chain makes isNullOrEmpty true.
            if (bool("pref_mux_enabled") && outbound.settings?.vnext?.firstOrNull()?.users?.firstOrNull()?.flow.isNullOrEmpty())
                proxy.put("mux", obj("enabled" to true, "concurrency" to int("pref_mux_concurrency", 8),
                    "xudpConcurrency" to int("pref_mux_xudp_concurrency", 8), "xudpProxyUDP443" to str("pref_mux_xudp_quic", "reject")))
            val outbounds = JSONArray().put(proxy)
            if (bool("pref_fragment_enabled")) {
                // Proxy traffic is dialled through the outbound tagged "fragment" that is added
                // next, so the two tags must match.
                stream.put("sockopt", obj("dialerProxy" to "fragment"))
                outbounds.put(obj("tag" to "fragment", "protocol" to "freedom", "settings" to obj("fragment" to obj("packets" to str("pref_fragment_packets", "tlshello"),
                    "length" to str("pref_fragment_length", "50-100"), "interval" to str("pref_fragment_interval", "10-20")))))
            }
            outbounds.put(obj("tag" to "direct", "protocol" to "freedom", "settings" to obj("domainStrategy" to if (ipv6) "UseIP" else "UseIPv4")))
                .put(obj("tag" to "block", "protocol" to "blackhole"))

            val rules = JSONArray()
            // The local DNS inbound forwards to port 53 of the first pref_vpn_dns entry, or to the
            // default when that list is empty, and its rule sends that traffic to the dns
            // outbound.
            if (vpn && bool("pref_local_dns_enabled")) {
                inbounds.put(obj("tag" to "dns-in", "port" to str("pref_local_dns_port", "10853").toInt(), "listen" to "127.0.0.1", "protocol" to "dokodemo-door",
                    "settings" to obj("address" to list("pref_vpn_dns").firstOrNull().orEmpty().ifEmpty { "1.1.1.1" }, "port" to 53, "network" to "tcp,udp")))
                outbounds.put(obj("tag" to "dns-out", "protocol" to "dns"))
                rules.put(obj("type" to "field", "inboundTag" to JSONArray(listOf("dns-in")), "outboundTag" to "dns-out"))
            }
            // Routing mode "0" is global; any other mode keeps private addresses direct.
            if (str("pref_routing_mode", "0") != "0") rules.put(obj("type" to "field", "outboundTag" to "direct", "ip" to JSONArray(listOf("geoip:private"))))
            // Sorts routing entries: geoip: lists, dotted numbers with an optional /prefix and
            // colon-hex IPv6 forms go under "ip", and anything else, such as geosite: lists or
            // domain names, goes under "domain".
            val ipRegex = Regex("geoip:.*|[\\d.]+(/\\d+)?|[0-9a-fA-F]*:[0-9a-fA-F:]+(/\\d+)?")
            var directDomains = listOf<String>()
            // Block rules are added before direct and proxy ones, and each list yields up to two
            // rules, one for its domains and one for its IPs.
            for ((key, tag) in listOf("pref_v2ray_routing_blocked" to "block", "pref_v2ray_routing_direct" to "direct", "pref_v2ray_routing_agent" to "proxy")) {
                val (ips, domains) = list(key).partition { ipRegex.matches(it) }
                if (domains.isNotEmpty()) rules.put(obj("type" to "field", "outboundTag" to tag, "domain" to JSONArray(domains)))
                if (ips.isNotEmpty()) rules.put(obj("type" to "field", "outboundTag" to tag, "ip" to JSONArray(ips)))
                if (tag == "direct") directDomains = domains
            }

            // DNS server order is "fakedns" first when it is on, then the remote servers or the
            // default, then the domestic server limited to the direct domains; that last entry is
            // added only when both exist.
            val servers = JSONArray(if (fakeDns) listOf("fakedns") else listOf<String>())
            list("pref_remote_dns").ifEmpty { listOf("1.1.1.1") }.forEach { servers.put(it) }
            val domestic = str("pref_domestic_dns", "")
            if (domestic.isNotEmpty() && directDomains.isNotEmpty()) servers.put(obj("address" to domestic, "domains" to JSONArray(directDomains)))

            val root = obj("remarks" to config.remarks, "log" to obj("loglevel" to str("pref_core_loglevel", "warning")),
                "inbounds" to inbounds, "outbounds" to outbounds, "dns" to obj("servers" to servers, "queryStrategy" to if (ipv6) "UseIP" else "UseIPv4"),
                "routing" to obj("domainStrategy" to str("pref_routing_domain_strategy", "IPIfNonMatch"), "rules" to rules))
            if (fakeDns) root.put("fakedns", JSONArray().put(obj("ipPool" to "198.18.0.0/15", "poolSize" to 10000)))
            // JSONObject.put returns the same object, so both "stats" and "policy" land on the
            // root.
            if (bool("pref_speed_enabled")) root.put("stats", JSONObject()).put("policy", obj("system" to obj("statsOutboundUplink" to true, "statsOutboundDownlink" to true)))
            Result(true, root.toString())
        }
    } catch (e: Exception) {
        Result(false, e.message ?: "")
    }
}
