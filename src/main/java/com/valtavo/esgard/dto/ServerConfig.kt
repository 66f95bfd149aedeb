package com.valtavo.esgard.dto

import com.google.gson.JsonObject

enum class EConfigType { VMESS, VLESS, CUSTOM }

/**
 * One stored server. A share link gives outboundBean, the core's outbound for it; a custom config
 * keeps the whole core config in fullConfig (and its first outbound in outboundBean, when readable).
 */
data class ServerConfig(
    val configType: EConfigType,
    var subscriptionId: String = "",
    var remarks: String = "",
    var outboundBean: OutboundBean? = null,
    var fullConfig: String? = null,
)

/** Serialised as it stands into the core config's outbounds, so the names are the core's. */
data class OutboundBean(
    val protocol: String,
    val settings: OutSettings? = null,
    val streamSettings: JsonObject? = null,
)

data class OutSettings(val vnext: List<VnextBean>? = null)

data class VnextBean(val address: String, val port: Int, val users: List<UserBean>)

data class UserBean(val id: String, val alterId: Int? = null, val security: String? = null, val encryption: String? = null, val flow: String? = null)
