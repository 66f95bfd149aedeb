/*
 * Pairs a stored server's guid with its decoded ServerConfig.
 */
package com.valtavo.esgard.dto

data class ServersCache(val guid: String, val config: ServerConfig)
